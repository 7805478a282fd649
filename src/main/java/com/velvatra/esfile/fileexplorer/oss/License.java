/*
 * Holds a project name and its license URL; compareTo orders licenses by projectName using
 * String's case-sensitive comparison and throws if either name is null.
 */
package com.velvatra.esfile.fileexplorer.oss;

public class License implements Comparable<License> {

    public String projectName;
    public String url;

    public License(String projName, String url) {
        this.projectName = projName;
        this.url = url;
    }

    @Override
    public int compareTo(License another) {
        return this.projectName.compareTo(another.projectName);
    }
}
