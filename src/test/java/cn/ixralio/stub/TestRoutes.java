package cn.ixralio.stub;

import java.util.List;

import org.json.JSONObject;

/** Test-only routes on the stub, for answers the real service never gives. */
public final class TestRoutes {
    private TestRoutes() {}

    /** GET path answers {} with these Set-Cookie headers. */
    public static void cookies(StubServer stub, String path, String... cookies) {
        stub.route("GET", path, request -> { request.cookies.addAll(List.of(cookies)); return new JSONObject(); });
    }
}
