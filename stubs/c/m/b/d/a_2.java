// Stand-in for the maker's DAV client (c.m.b.*, not served by any registry; keeps the short names
// the app's files use): the failure of a DAV request. b() is the HTTP status, 0 when no response
// came (the cause then holds the I/O failure).
package c.m.b.d;

import java.io.IOException;

public class a_2 extends IOException {
    private final int status;

    public a_2(int status, String message) {
        super(message);
        this.status = status;
    }

    public a_2(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    /** HTTP status of the failed request, 0 for a transport failure. */
    public int b() {
        return status;
    }
}
