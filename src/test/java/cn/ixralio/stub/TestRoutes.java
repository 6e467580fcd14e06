package cn.ixralio.stub;

import java.util.List;

import org.json.JSONObject;

/** Test-only routes on the stub, for answers the real service never gives. */
public final class TestRoutes {
    private TestRoutes() {}

    /** Until the answer is run, method path fails with this status, ahead of the stub's own route. */
    public static Runnable fail(StubServer stub, String method, String path, int status) {
        StubServer.Route route = new StubServer.Route(method, path, request -> { throw new StubServer.Problem(status, "服务暂时不可用"); });
        stub.routes.add(0, route);
        return () -> stub.routes.remove(route);
    }

    /** GET path answers {} with these Set-Cookie headers. */
    public static void cookies(StubServer stub, String path, String... cookies) {
        stub.route("GET", path, request -> { request.cookies.addAll(List.of(cookies)); return new JSONObject(); });
    }
}
