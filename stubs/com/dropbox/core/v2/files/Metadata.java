// Stand-in for the Dropbox Core SDK for Java (com.dropbox.core, not served here): only the metadata
// and error types the app reads, under their real names. No request reaches Dropbox.
package com.dropbox.core.v2.files;

public class Metadata {
    protected final String name;
    protected final String pathLower;
    protected final String pathDisplay;

    public Metadata(String name, String pathLower, String pathDisplay) {
        this.name = name;
        this.pathLower = pathLower;
        this.pathDisplay = pathDisplay;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{name, pathLower, pathDisplay});
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Metadata other = (Metadata) obj;
        return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(pathLower, other.pathLower)
                && java.util.Objects.equals(pathDisplay, other.pathDisplay);
    }
}
