/*
 * Each server setting is reached through two accessor pairs, a generic one and a named alias, that
 * read and write the same field, so setHost("srv") makes getPath() return "srv" too.
 */
package com.velvatra.esfile.fileexplorer.local;

/**
 * Plain holder of one saved server account's settings (the account stores' createOperation and
 * runOperation pass it). Nothing is validated or derived. Strings default to null and index to 0.
 * The settings live in these fields: name the display name, path the host, index the port, parent
 * the user name, extension the password, subtitle the initial path, thumbnail the SMB domain,
 * summary the SMB protocol, title the SFTP private key, author the FTP encoding, starred the
 * encryption (https / ftps), selected ignore-certificate and hidden FTP passive mode.
 */
public class FileItem {
    String path;
    String name;
    String title;
    String thumbnail;
    String subtitle;
    String extension;
    int index;
    /**
     * The only field with no server-setting alias; it is reached only through isReadOnly and
     * setReadOnly.
     */
    boolean readOnly;
    boolean hidden;
    boolean selected;
    boolean starred;
    String author;
    String summary;
    String parent;

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getExtension() {
        return extension;
    }

    public int getIndex() {
        return index;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }

    public String getParent() {
        return parent;
    }


    public boolean isSelected() {
        return selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isStarred() {
        return starred;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSubtitle(String s) {
        this.subtitle = s;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Alias of getPath; both read the same field, so either pair can fill or read an account.
     */
    public String getHost() {
        return path;
    }

    public void setHost(String host) {
        this.path = host;
    }

    /**
     * Same storage as getIndex; a port never set reads as 0, so callers must supply their own
     * default.
     */
    public int getPort() {
        return index;
    }

    public void setPort(int port) {
        this.index = port;
    }

    public String getUsername() {
        return parent;
    }

    public void setUsername(String username) {
        this.parent = username;
    }

    /**
     * Kept as plain text in the same field getExtension returns.
     */
    public String getPassword() {
        return extension;
    }

    public void setPassword(String password) {
        this.extension = password;
    }

    public String getInitialPath() {
        return subtitle;
    }

    public void setInitialPath(String initialPath) {
        this.subtitle = initialPath;
    }

    public String getDomain() {
        return thumbnail;
    }

    public void setDomain(String domain) {
        this.thumbnail = domain;
    }

    public String getProtocol() {
        return summary;
    }

    public void setProtocol(String protocol) {
        this.summary = protocol;
    }

    public String getPrivateKey() {
        return title;
    }

    public void setPrivateKey(String privateKey) {
        this.title = privateKey;
    }

    public String getEncoding() {
        return author;
    }

    public void setEncoding(String encoding) {
        this.author = encoding;
    }

    /**
     * Shares the starred flag with isFtps, so one item cannot hold separate HTTPS and FTPS
     * choices.
     */
    public boolean isHttps() {
        return starred;
    }

    public void setHttps(boolean https) {
        this.starred = https;
    }

    public boolean isFtps() {
        return starred;
    }

    /**
     * Writing here also changes isHttps and isStarred, since all three use one field.
     */
    public void setFtps(boolean ftps) {
        this.starred = ftps;
    }

    public boolean isIgnoreCert() {
        return selected;
    }

    /**
     * Also flips isSelected, so code that toggles selection on a FileItem changes this setting.
     */
    public void setIgnoreCert(boolean ignoreCert) {
        this.selected = ignoreCert;
    }

    public boolean isPassive() {
        return hidden;
    }

    /**
     * Also changes what isHidden reports.
     */
    public void setPassive(boolean passive) {
        this.hidden = passive;
    }
}
