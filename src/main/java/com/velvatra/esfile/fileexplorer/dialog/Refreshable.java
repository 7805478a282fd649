/*
 * Declares a single no-argument refresh() callback; each implementer decides what refreshing does.
 */
package com.velvatra.esfile.fileexplorer.dialog;

public interface Refreshable {
    void refresh();
}
