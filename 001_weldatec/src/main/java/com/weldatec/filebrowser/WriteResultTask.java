/*
 * Runs the save-as write away from the command callback and reports the result in an alert that
 * stays until the user dismisses it. After a successful write the alert leads back to the screen
 * where the save started. After a failure it leads back to the current browse list, so the user
 * can pick another directory.
 */
package com.weldatec.filebrowser;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

final class WriteResultTask implements Runnable {
    private final a browser;

    WriteResultTask(a b) {
        browser = b;
    }

    public final void run() {
        String alertTitle = null;
        String alertText = null;
        Displayable nextScreen = null;
        AlertType alertType = null;

        // trySaveToPath returns false when opening, creating or writing the file throws.
        if (a.trySaveToPath(browser)) {
            // write was successful
            alertTitle = "Write successful";
            alertText = "File has been successfully written.";
            alertType = AlertType.INFO;
            nextScreen = browser.returnScreen;
        } else {
            alertTitle = "Write failure";
            alertText = "Failed to write file, this directory is probably read-only. Try a different directory.";
            alertType = AlertType.ERROR;
            nextScreen = browser.browseList;
        }

        Alert alert = new Alert(alertTitle, alertText, null, alertType);
        alert.setTimeout(Alert.FOREVER);
        browser.display.setCurrent(alert, nextScreen);
    }
}
