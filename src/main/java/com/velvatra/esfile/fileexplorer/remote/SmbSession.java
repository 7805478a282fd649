package com.velvatra.esfile.fileexplorer.remote;

import com.hierynomus.smbj.auth.AuthenticationContext;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * A logged-on SMB server: which protocols logged on, the SMB1 credentials, the SMB2 credentials
 * with the address and port they were accepted at, and the server URL ("smb://host[:port]") that
 * SMB1 paths are built on.
 */
public class SmbSession {
    public final SmbFileHelper.SmbProtocol protocol;
    /** SMB1 credentials; also kept on SMB2-only sessions. */
    NtlmPasswordAuthentication credentials;
    final AuthenticationContext smb2Credentials;
    /** Address SMB2 connects to. */
    final String address;
    final int port;
    /** Server URL, "smb://host" or "smb://host:port"; set once the logon succeeded. */
    String host;

    /** SMB2 only. */
    public SmbSession(AuthenticationContext smb2Credentials, String address, int port) {
        this.protocol = SmbFileHelper.SmbProtocol.SMB2;
        this.smb2Credentials = smb2Credentials;
        this.address = address;
        this.port = port;
    }

    /** Both SMB2 and SMB1 logged on. */
    public SmbSession(AuthenticationContext smb2Credentials, String address, int port,
                      NtlmPasswordAuthentication credentials) {
        this.protocol = SmbFileHelper.SmbProtocol.SMB1AND2;
        this.smb2Credentials = smb2Credentials;
        this.address = address;
        this.port = port;
        this.credentials = credentials;
    }

    /** SMB1 only. */
    public SmbSession(NtlmPasswordAuthentication credentials) {
        this.protocol = SmbFileHelper.SmbProtocol.SMB1;
        this.smb2Credentials = null;
        this.address = null;
        this.port = 0;
        this.credentials = credentials;
    }

    public void setUrl(String url) {
        this.host = url;
    }

    public String getUrl() {
        return host;
    }
}
