/*
 * Implements the video handler on JSR 135. attach puts the player's video on a form and adds a
 * full-screen command. handleCommand toggles full screen and swaps that command for its
 * normal-screen counterpart. attach must run first, because it sets the form, video control and
 * commands that handleCommand checks; both methods then share the fullScreen flag.
 */
package com.weldatec.b;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

//// JSR135 PART  /////

// Loaded by name from VideoHandler.getInstance(), so the class name must stay as it is.
class a extends VideoHandler {

    public final void attach(Player player, Form form) {
        this.form = form;
        // If the player has no video control, nothing is added and handleCommand later ignores
        // every command.
        videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
        if (videoControl != null) {
            // With USE_GUI_PRIMITIVE and a null argument, LCDUI returns an Item, hence the cast
            // before append.
            form.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            fullScreenCommand = new Command("Full Screen", Command.SCREEN, 10);
            normalScreenCommand = new Command("Normal Screen", Command.SCREEN, 10);
            form.addCommand(fullScreenCommand);
            fullScreen = false;
        }
    }

    public final void handleCommand(Command command) {
        if (command == fullScreenCommand || command == normalScreenCommand) {
            if (videoControl != null) {
                boolean ok = true;
                // The flag and the menu change only when the switch succeeds; a MediaException
                // leaves the current mode and commands as they were.
                try {
                    videoControl.setDisplayFullScreen(!fullScreen);
                } catch (MediaException me) {
                    ok = false;
                }
                if (ok) {
                    fullScreen = !fullScreen;
                    if (fullScreen) {
                        // Adding before removing keeps one toggle command on the form at every
                        // moment.
                        form.addCommand(normalScreenCommand);
                        form.removeCommand(fullScreenCommand);
                    } else {
                        form.addCommand(fullScreenCommand);
                        form.removeCommand(normalScreenCommand);
                    }
                }
            }
        }
    }

    private Form form;
    private VideoControl videoControl;
    private Command fullScreenCommand;
    private Command normalScreenCommand;
    private boolean fullScreen;
    
}
