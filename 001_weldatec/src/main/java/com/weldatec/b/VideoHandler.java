/*
 * Hands out one shared video handler, created on first use and only when the JSR 135 media API can
 * be loaded. getInstance probes for that API, then loads the implementing class by name.
 */
package com.weldatec.b;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

public abstract class VideoHandler {

    public static VideoHandler getInstance() throws ClassNotFoundException {
        if (instance == null) {
            try {
                Class.forName("javax.microedition.media.Manager");
                instance = (VideoHandler) Class.forName("com.weldatec.b.a").newInstance();
            } catch (Exception e) {
                instance = null;
                // Any failure leaves instance null, so each later call probes again and throws
                // again.
                throw new ClassNotFoundException("No JSR135");
            }
        }
        return instance;
    }

    public abstract void attach(Player player, Form form);

    public abstract void handleCommand(Command command);

    private static VideoHandler instance = null;
}
