package com.velvatra.esfile.fileexplorer.remote;

/**
 * One entry of an SMB server, as SMB1 (jcifs) or SMB2 (smbj) described it. Path "/" is the
 * server, "/share" a share, deeper paths folders and files inside the share.
 */
public class SmbFileInfo extends RemoteFileEntry {
    private final boolean hidden;

    public SmbFileInfo(SmbFileHelper helper, String path, boolean directory, long size,
                       long lastModified, boolean hidden) {
        super(helper, path, directory, size, lastModified);
        this.hidden = hidden;
    }

    /** An entry that does not exist (yet) on the server. */
    public SmbFileInfo(SmbFileHelper helper, String path) {
        super(helper, path);
        this.hidden = false;
    }

    @Override
    public boolean isHidden() {
        return hidden || super.isHidden();
    }
}
