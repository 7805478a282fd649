/*
 * Holds a title, subtitle and path as public fields, nothing else.
 */
package com.velvatra.esfile.fileexplorer.pkginfo;

public class PackageTexts {

    public PackageTexts() {
    }

    public String title;
    public String subtitle;
    public String path;

}
