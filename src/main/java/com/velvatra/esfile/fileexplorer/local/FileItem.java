package com.velvatra.esfile.fileexplorer.local;

/**
 * Plain holder for one listing row. Nothing is validated or derived: extension and parent are not
 * computed from path or name. Strings default to null and index to 0.
 */
public class FileItem {
    String path;
    String name;
    String title;
    String thumbnail;
    String subtitle;
    String extension;
    int index;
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
}
