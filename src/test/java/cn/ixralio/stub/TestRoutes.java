package cn.ixralio.stub;

import java.util.List;

import org.json.JSONObject;

/** Test-only routes on the stub, for answers the real service never gives. */
public final class TestRoutes {
    private TestRoutes() {}

    /** Until the answer is run, method path fails with this status, ahead of the stub's own route. */
    public static Runnable fail(StubServer stub, String method, String path, int status) { return fail(stub, method, path, status, Integer.MAX_VALUE); }

    /** The next times requests to method path fail with this status; later ones reach the stub's own route. */
    public static Runnable fail(StubServer stub, String method, String path, int status, int times) {
        int[] left = {times};
        StubServer.Route[] route = new StubServer.Route[1];
        route[0] = new StubServer.Route(method, path, request -> {
            if (left[0]-- > 0) throw new StubServer.Problem(status, "服务暂时不可用");
            for (StubServer.Route next : stub.routes) if (next != route[0] && next.matches(request)) return next.handler.handle(request);
            throw new StubServer.Problem(404, "未找到请求的内容");
        });
        stub.routes.add(0, route[0]);
        return () -> stub.routes.remove(route[0]);
    }

    /** Counts the requests to the stub's own route of method and path pattern; each still reaches it. */
    public static int[] count(StubServer stub, String method, String path) {
        int[] calls = {0};
        StubServer.Route own = stub.routes.stream().filter(route -> route.method.equals(method) && route.path.pattern().equals(path)).findFirst().get();
        stub.routes.add(0, new StubServer.Route(method, path, request -> { calls[0]++; return own.handler.handle(request); }));
        return calls;
    }

    /**
     * Test code only: marks an order paid as a completed Alipay payment would, and extends the
     * buyer's membership by 365 days. The stub's own billing never does this.
     */
    public static void markPaid(StubServer stub, String orderId) throws Exception {
        synchronized (stub) {
            JSONObject order = stub.table("orders").getJSONObject(orderId).put("status", "paid");
            JSONObject user = stub.table("users").getJSONObject(order.getString("userId"));
            user.put("membershipExpiresAt", Math.max(System.currentTimeMillis(), user.optLong("membershipExpiresAt")) + 365L * 24 * 3600 * 1000);
        }
    }

    /** GET path answers {} with these Set-Cookie headers. */
    public static void cookies(StubServer stub, String path, String... cookies) {
        stub.route("GET", path, request -> { request.cookies.addAll(List.of(cookies)); return new JSONObject(); });
    }
}
