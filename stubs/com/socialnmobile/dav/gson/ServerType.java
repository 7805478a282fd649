// Stand-in for the maker's DAV library server kinds (com.socialnmobile.dav.gson.ServerType), which
// no registry serves: the server flavours the DAV client knows.
package com.socialnmobile.dav.gson;

public class ServerType {
    public static final int TYPE_COMMON = 0;
    public static final int TYPE_NEXTCLOUD = 1;
    public static final int TYPE_OWNCLOUD = 2;

    private ServerType() {
    }
}
