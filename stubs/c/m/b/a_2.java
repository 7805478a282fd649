// Stand-in for the maker's DAV client (c.m.b.*, not served by any registry; keeps the short names
// the app's files use): the client interface. The working implementation is c.m.b.e.a_2 (OkHttp).
package c.m.b;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface a_2 {
    /** GET; the caller closes the stream. */
    InputStream a(String url) throws c.m.b.d.a_2;

    /** MOVE src to dst. */
    void b(String src, String dst, boolean overwrite) throws c.m.b.d.a_2;

    /** COPY src to dst. */
    void d(String src, String dst, boolean overwrite) throws c.m.b.d.a_2;

    /** PROPFIND with the given depth (0 or 1). */
    List<c_2> e(String url, int depth) throws c.m.b.d.a_2;

    /**
     * PUT to fileUrl (fileName is the file's name, for the log); size is the length (negative:
     * unknown), timestamp (ms, may be null) is sent as X-OC-Mtime.
     */
    void f(String fileUrl, InputStream in, String fileName, boolean expectContinue, long size,
           Long timestamp) throws c.m.b.d.a_2;

    /** DELETE. */
    void g(String url) throws c.m.b.d.a_2;

    /** Whether the credentials go with the first request instead of after a 401. */
    void h(boolean preemptive);

    /** Checks that url answers a PROPFIND depth 0 (a reachable DAV collection). */
    void j(String url) throws c.m.b.d.a_2;

    /** GET with extra request headers. */
    InputStream k(String url, Map<String, String> headers) throws c.m.b.d.a_2;

    /** MKCOL. */
    void m(String url) throws c.m.b.d.a_2;

    /** Whether url exists: true, or a c.m.b.d.a_2 (404 when it does not). */
    boolean q(String url) throws c.m.b.d.a_2;
}
