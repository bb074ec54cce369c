/*
 * Runnable that shows a preview of the browser's selected file.
 */
package com.weldatec.filebrowser;

final class PreviewTask implements Runnable {
    private final a browser;

    PreviewTask(a b) {
        browser = b;
    }

    public final void run() {a.previewFile(browser);}
}
