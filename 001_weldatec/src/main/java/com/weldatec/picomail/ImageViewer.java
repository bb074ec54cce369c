/*
 * Shows a decoded image on a canvas that the user scrolls with the arrow keys or the 2, 4, 6 and 8
 * keys. It offers Back and, when a file browser is given, Save. The constructor decodes the bytes
 * once; callers should check isLoaded, because a failed decode adds no commands and no listener.
 * Save hands the original bytes and the folder part of the file name to the file browser.
 */
package com.weldatec.picomail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.weldatec.filebrowser.FileBrowserFactory;

public final class ImageViewer extends Canvas implements CommandListener {

    public ImageViewer(MIDlet midlet, Display display, Displayable parent, byte[] data,
            FileBrowserFactory fileBrowser, String fileName) {
        this.midlet = midlet;
        this.display = display;
        this.returnTo = parent;
        this.fileBrowser = fileBrowser;
        this.fileName = fileName;
        imageBytes = data;
        saveCommand = null;
        image = null;
        offsetX = 0;
        offsetY = 0;
        loaded = true;
        try {
            // A decode failure of any kind clears loaded; a null array also throws here through
            // data.length and is caught the same way.
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            loaded = false;
        }
        if (loaded) {
            addCommand(PicoMail.backCommand);
            if (this.fileBrowser != null) {
                saveCommand = new Command("Save", Command.SCREEN, 2);
                addCommand(saveCommand);
            }
            setCommandListener(this);
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void paint(Graphics g) {
        if (image != null) {
            g.setColor(0);
            // The black fill clears the areas that the offset image no longer covers.
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void keyPressed(int code) {
        int action;
        // Offsets move in steps of 3 from 0, so up and left stop exactly at 0. Down and right stop
        // once the far edge is inside the canvas; a 200-pixel-tall image on a 160-pixel canvas
        // goes down to offsetY -42.
        if (!((action = getGameAction(code)) != Canvas.UP && code != '2')) {
            if (offsetY < 0) offsetY += 3;
        } else if (action != Canvas.LEFT && code != '4') {
            if (action != Canvas.RIGHT && code != '6') {
                if ((action == Canvas.DOWN || code == '8') && (offsetY + image.getHeight()) > getHeight()) offsetY -= 3;
            } else if ((offsetX + image.getWidth()) > getWidth()) offsetX -= 3;
        } else if (offsetX < 0) offsetX += 3;
        repaint();
        // serviceRepaints makes the pending repaint finish before returning, so each step shows
        // before the next key event.
        serviceRepaints();
    }

    /**
     * Holding a key scrolls repeatedly by reusing the press logic.
     */
    public final void keyRepeated(int code) {
        keyPressed(code);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == PicoMail.backCommand) {
            PicoMail.display.setCurrent(returnTo);
        } else if (cmd == saveCommand) {
            // Saves the original bytes, not a re-encoded image, passing the folder extracted from
            // fileName.
            fileBrowser.startSave(midlet, imageBytes, PicoMail.extractFolderName(fileName), display, null);
        }
    }

    private Display display;
    private Displayable returnTo;
    private MIDlet midlet;
    private FileBrowserFactory fileBrowser;
    private byte[] imageBytes;
    private Image image;
    private int offsetX;
    private int offsetY;
    private boolean loaded;
    private Command saveCommand;
    private String fileName;

}
