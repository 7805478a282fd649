/*
 * Builds the list of third-party components shown with their license locations, one License per
 * component with its URL. Each call to getLicenses builds a new ArrayList, so callers may change
 * the returned list without affecting later calls. The list is sorted by License's natural
 * ordering before it is returned.
 */
package com.velvatra.esfile.fileexplorer;

import com.velvatra.esfile.fileexplorer.oss.License;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OssLicenses {

    /**
     * Entries are added in no meaningful order. A new component needs only another add call,
     * because the final sort decides its position.
     */
    public static List<License> getLicenses() {
        List<License> licenses = new ArrayList<License>();

        licenses.add(new License(
                "Android Open Source Project",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));

        licenses.add(new License(
                "Apache Commons",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "Google APIs Client Library",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "ExoPlayer",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "JSch",
                "http://www.opensource.org/licenses/bsd-license"));

        licenses.add(new License(
                "Box Android SDK",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "JCIFS",
                "http://www.gnu.org/licenses/lgpl-2.1.txt"));
        licenses.add(new License(
                "smbj",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "libaums",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "Microsoft Graph SDK for Android",
                "http://opensource.org/licenses/MIT"));
        licenses.add(new License(
                "Dropbox Core SDK",
                "http://opensource.org/licenses/MIT"));
        licenses.add(new License(
                "Glide",
                "https://github.com/bumptech/glide/blob/master/LICENSE"));
        licenses.add(new License(
                "Universal Image Loader",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "Subsampling Scale Image View",
                "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new License(
                "Juniversalchardet",
                "https://www.mozilla.org/en-US/MPL/1.1/"));

        // Collections.sort compiles here only because License implements Comparable. The final
        // order is whatever License.compareTo defines, not the order of the add calls. The sort is
        // stable, so entries that compare equal keep their added order.
        Collections.sort(licenses);
        return licenses;
    }
}
