package com.weldatec.filebrowser;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Runs the save off the UI thread. On success the user goes to the caller's return screen; on
 * failure they stay in the browser so another directory can be picked.
 */
final class WriteResultTask implements Runnable {
    private final a browser;

    WriteResultTask(a b) {
        browser = b;
    }

    public final void run() {
        String errorTitle = null;
        String errorMessage = null;
        Displayable nextScreen = null;
        AlertType at = null;

        if (a.trySaveToPath(browser)) {
            // write was successful
            errorTitle = "Write successful";
            errorMessage = "File has been successfully written.";
            at = AlertType.INFO;
            nextScreen = browser.returnScreen;
        } else {
            errorTitle = "Write failure";
            errorMessage = "Failed to write file, this directory is probably read-only. Try a different directory.";
            at = AlertType.ERROR;
            nextScreen = browser.browseList;
        }

        Alert alert = new Alert(errorTitle, errorMessage, null, at);
        alert.setTimeout(Alert.FOREVER);
        browser.display.setCurrent(alert, nextScreen);
    }
}
