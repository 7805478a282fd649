// Stand-in for the maker's DAV client (c.m.b.*, not served by any registry; keeps the short names
// the app's files use): the factory of clients.
package c.m.b;

public class b_2 {
    private b_2() {
    }

    /** A client without credentials (status requests). */
    public static c.m.b.e.a_2 a(boolean ignoreCert, long timeoutMs) {
        return new c.m.b.e.a_2(com.socialnmobile.dav.gson.ServerType.TYPE_COMMON, null, null, ignoreCert, timeoutMs);
    }

    /** A client for a server of the given ServerType that signs in with user and password. */
    public static c.m.b.e.a_2 c(int serverType, String user, String password, boolean ignoreCert, long timeoutMs) {
        return new c.m.b.e.a_2(serverType, user, password, ignoreCert, timeoutMs);
    }
}
