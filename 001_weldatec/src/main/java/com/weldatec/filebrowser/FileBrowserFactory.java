package com.weldatec.filebrowser;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Callers obtain a browser through getInstance rather than constructing one, so handsets without
 * JSR 75 get a checked exception instead of a linkage error.
 */
public abstract class FileBrowserFactory {
    private static FileBrowserFactory instance = null;

    /**
     * The instance is created once and shared, so browse and save sessions reuse the same state.
     */
    public static FileBrowserFactory getInstance()
        throws ClassNotFoundException {
        if (instance == null) {
            try {
                // Probing for FileSystemRegistry first means the implementation class is never
                // loaded on a device without the file API.
                Class.forName("javax.microedition.io.file.FileSystemRegistry");
                Class fbic = Class.forName("com.weldatec.filebrowser.a");
                instance = (FileBrowserFactory)fbic.newInstance();
            } catch (Exception nce) {
                instance = null;
                throw new ClassNotFoundException("No JSR75");
            }
        }
        return instance;
    }


    /**
     * This is the main call for browsing and attaching a file.
     * @param midlet is the main MIDlet class of the program
     * @param d is the Display object being used
     * @param controller is the List that is returned to when the user
     * attaches a file or cancels; an attached file's path is appended to it
     * @param readOnly is true if the user will not be able to attach
     * anything to the initiating list
    */
    abstract public void startBrowse(MIDlet midlet,
                                     Display d,
                                     List controller,
                                     boolean readOnly);


    /**
     * This method reads in a file from the filesystem.
     * Returns a byte[] containing the data of a file or
     * null if not able to read the file
    */
    abstract public byte[] readFile(String fileName);


    /**
     * This is the main call for a "save as" operation.
     * @param midlet is the main MIDlet class of the program
     * @param data is the byte[] of data that should be saved
     * @param filename is the default filename for the save operation;
     * this may be a full path (the directory part is stripped off)
     * @param d is the Display object being used
     * @param returnTo is the Displayable to return to when the
     * user completes or cancels the file save operation, may be null if the
     * current screen in d should be stored as the return screen
    */
    abstract public void startSave(MIDlet midlet,
                                   byte[] data,
                                   String filename,
                                   Display d,
                                   Displayable returnTo);
}
