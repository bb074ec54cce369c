/*
 * Implements the JSR 75 file browser behind the factory, using a stack of LCDUI lists, one for
 * each directory level, to browse, attach, preview, launch and save files. startBrowse or
 * startSave resets the stack and lists the filesystem roots. Each directory the user opens pushes
 * a new list, and the selected entries of the stacked lists, joined in order, form the chosen
 * path. commandAction dispatches on the screen and the command, while directory listing,
 * previewing and saving run on new threads that call back into the static helpers here. The
 * display, the return screens and the save data live in fields that all of these paths share.
 */
package com.weldatec.filebrowser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

class a extends FileBrowserFactory implements CommandListener {
    /**
     * Set by startBrowse or startSave and used for every screen change, including those made from
     * the task threads.
     */
    Display display;

    private Image folderIcon;
    private Image fileIcon;

    /**
     * Stack of directory lists, with the roots list at index 0 and the list on screen last; the
     * selected entry of each list is one piece of the current path.
     */
    private Vector listStack;
    /**
     * Path of the entry opened last; null means the filesystem roots are listed next.
     */
    private String currentPath;
    /**
     * List to return to in browse mode, on cancel or attach; attached paths are appended to it.
     */
    private List previousList;
    /**
     * Platform file separator from the system properties, or "/" when that property is missing or
     * empty; used to tell directory entries from files.
     */
    private String pathSeparator;

    List browseList;
    private TextBox previewBox;
    /**
     * Screen that was current when the text preview opened; the preview's Back command restores
     * it.
     */
    private Displayable previewReturn;

    /**
     * True after startSave and false after startBrowse; it decides whether Save As is offered and
     * which screen cancel returns to.
     */
    private boolean saveMode;
    private boolean readOnly;
    private Form saveForm;
    /**
     * Default name for the save form, with any directory part already stripped.
     */
    private String saveFileName;
    private byte[] fileData;
    /**
     * Screen shown after a successful save, or on cancel in save mode.
     */
    Displayable returnScreen;
    private MIDlet midlet;

    /**
     * The commands are shared by every instance and commandAction compares them by identity; the
     * last argument is the menu priority, where lower numbers rank first.
     */
    private static Command openCommand = new Command("Open", Command.SCREEN, 2);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 4);
    private static Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command attachCommand = new Command("Attach", Command.SCREEN, 1);
    private static Command saveAsCommand = new Command("Save As", Command.SCREEN, 1);
    private static Command okCommand = new Command("Ok", Command.OK, 2);
    private static Command launchCommand = new Command("Launch", Command.SCREEN, 3);

    /**
     * Static guard: once it is set, later calls to loadResources do nothing.
     */
    private static boolean resourcesLoaded = false;


    /**
     * An icon that fails to load stays null, and the lists then show entries without that icon.
     */
    private void loadResources() {
        if (!resourcesLoaded) {
            try {
                folderIcon = Image.createImage("/f.png");
            } catch (Exception ioex) {
                folderIcon = null;
            }
            try {
                fileIcon = Image.createImage("/d.png");
            } catch (Exception ioex) {
                fileIcon = null;
            }

            pathSeparator = System.getProperty("file.separator");
            if (pathSeparator == null || pathSeparator.length() == 0) {
		pathSeparator = "/";
            }
            resourcesLoaded = true;
        }
    }


    a() {
        loadResources();
    }


    /**
     * Joins the selected entry of every stacked list, from the roots down, into one path. Each
     * entry carries its own trailing separator, so the selections "root1/", "docs/" and "a.txt"
     * give "root1/docs/a.txt".
     */
    private String getSelectedPath() {
        StringBuffer path = new StringBuffer();
        int sz = listStack.size();
        int i;
        List l;
        for (i = 0; i < sz; i++) {
            l = ((List)listStack.elementAt(i));
            path.append(l.getString(l.getSelectedIndex()));
        }
        return path.toString();
    }


    public final byte[] readFile(String fileName) {
        FileConnection fc = null;
        InputStream is = null;
        byte[] fileData = null;

        try {
            fc = (FileConnection)Connector.open("file:///" + fileName, Connector.READ);
            if (fc == null || !fc.canRead()) { return null; }
            is = fc.openInputStream();
            if (is == null) { return null; }
            long sz = fc.fileSize();
            if (sz == -1) { return null; }
            fileData = new byte[(int)sz];

            int numRead = 0;
            int totalRead = 0;

            // Stops early if the stream ends before sz bytes arrive; the rest of the array then
            // stays zero.
            while (totalRead < sz && ((numRead = is.read(fileData,
                                                         totalRead,
                                                         (int)(sz-totalRead)))
                                      != -1))
                totalRead += numRead;
        } catch (Throwable ioex) {
            // After a failure such as an OutOfMemoryError the partial buffer is dropped and a
            // garbage collection is requested.
            fileData = null;
            System.gc();
        } finally {
            if (is != null) try { is.close(); } catch (Exception ie) { ; }
            if (fc != null) try { fc.close(); } catch (Exception ie) { ; }
        }

        return fileData;
    }


    /**
     * Records the path, which listDirectory reads (null means the roots), then starts the listing
     * on a new thread so the command callback returns at once.
     */
    private void loadDirectory(String pathString) {
        loadResources();
        currentPath = pathString;
        Thread t = new Thread(new DirectoryListingTask(this));
        t.start();
    }


    /**
     * Browse mode: resets the stack and starts at the filesystem roots; cancel and attach return
     * to the previous list.
     */
    public final void startBrowse(MIDlet midlet,
                                  Display d,
                                  List previous,
                                  boolean readOnly) {
        this.midlet = midlet;
        saveMode = false;
        this.readOnly = readOnly;
        display = d;
        previousList = previous;

        // A fresh stack each time, so no levels from an earlier session remain in the path.
        listStack = new Vector();
        loadDirectory(null);
    }


    public final void startSave(MIDlet midlet,
                                byte[] dataToSave,
                                String filename,
                                Display d,
                                Displayable returnTo) {
        this.midlet = midlet;
        saveMode = true;
        display = d;
        fileData = dataToSave;

        // Keeps only the text after the last '/' or '\\'. For example, "docs/note.txt" gives
        // "note.txt", a name with no separator is kept whole, and "docs/" gives an empty name.
        if (filename != null && filename.length() != 0) {
            // trim to only filename piece
            int i,nameLength;
            nameLength = filename.length();
            for (i = nameLength - 1;
                 (i >= 0 && ((filename.charAt(i) != '/') &&
                             (filename.charAt(i) != '\\')));
                 i--);
            if ((i + 1) >= nameLength) { filename = ""; }
            else { filename = filename.substring(i+1); }
        } else {
            filename = "";
        }
        saveFileName = filename;

        // When no returnTo is given, the screen showing now becomes the return screen.
        if (returnTo == null) { returnTo = d.getCurrent(); }
        returnScreen = returnTo;

        listStack = new Vector();
        loadDirectory(null);
    }


    /**
     * Writes fileData to the directory of the top list plus the name typed in the form, or the
     * default name when the field is blank. Any existing file is deleted first so the new content
     * replaces it, and any exception makes the result false.
     */
    private boolean saveToPath() {
        FileConnection fc = null;
        OutputStream os = null;
        boolean successful = true;
        String path = null;

        // The selection in the top list is not part of the target directory, so that list is
        // popped while the path is built and then pushed back. With stack selections "root1/",
        // "docs/" and a top list on "x.txt", the path is "root1/docs/".
        if (listStack.size() > 0) {
            List l = (List)listStack.lastElement();
            listStack.removeElement(l);
            path = getSelectedPath();
            listStack.addElement(l);
        }
        if (path == null) { path = ""; }

        String filename = ((TextField)saveForm.get(0)).getString().trim();
        if ((filename == null) || (filename.length() == 0)) {
            filename = saveFileName;
        }
        filename = path + filename;

        try {
            fc = (FileConnection)Connector.open("file:///" + filename,
                                                Connector.READ_WRITE);
            if (fc != null) {
                if (fc.exists()) { fc.delete(); }
                fc.create();
                os = fc.openOutputStream();
                if (os != null) {
                    os.write(fileData);
                    os.flush();
                }
            }
        } catch (Exception e) {
            successful = false;
        } finally {
            if (os != null) try { os.close(); } catch (Exception e2) { ; }
            if (fc != null) try { fc.close(); } catch (Exception e2) { ; }
        }
        return successful;
    }


    /**
     * Dispatches on the screen first: the save form, then the text preview, and otherwise a browse
     * list.
     */
    public void commandAction(Command c, Displayable s) {
        if (s == saveForm) {
            if (c == cancelCommand) {
                display.setCurrent(browseList);
            } else if (c == okCommand) {
                // The write runs on its own thread so that blocking file I/O stays off the command
                // callback.
                Thread t = new Thread(new WriteResultTask(this));
                t.start();
            }
        } else if (s == previewBox) {
            // activity on previewer screen
            if (c == backCommand) {
                display.setCurrent(previewReturn);
            }
        } else {
            // browse screen
            if (c == saveAsCommand) {
                // show save as screen
                saveForm = new Form("Save As");
                // A default name longer than 64 characters is cut to its first 63, which keeps it
                // within the field's 64-character limit.
                if (saveFileName.length() > 64) {
                    saveFileName = saveFileName.substring(0, 63);
                }
                saveForm.append(new TextField("Filename:",
                                              saveFileName,
                                              64,
                                              TextField.ANY));
                saveForm.addCommand(okCommand);
                saveForm.addCommand(cancelCommand);
                saveForm.setCommandListener(this);
                display.setCurrent(saveForm);
            } else if (c == launchCommand) {
                // Tries three URL forms for the selected file in turn, each only after the
                // previous one threw; an alert appears when all three fail.
                try {
                    midlet.platformRequest("file://localhost/" +
                                           getSelectedPath());
                } catch (Exception e) {
                    try {
                        midlet.platformRequest("file:///" + getSelectedPath());
                    } catch (Exception e2) {
                        try {
                            midlet.platformRequest(getSelectedPath());
                        } catch (Exception e3) {
                            // failed all possible attempts
                            Alert a = new Alert("Launch failure",
                                                "PicoMail was unable to find an application on your phone to display the contents of this file. You may want to try selecting 'Open' instead.",
                                                null,
                                                AlertType.ERROR);
                            a.setTimeout(Alert.FOREVER);
                            display.setCurrent(a, browseList);
                        }
                    }
                }
            } else if (c == attachCommand) {
                // The attached file's full path is added to the end of the calling list.
                previousList.append(getSelectedPath(), null);
                display.setCurrent(previousList);
            } else if ((c == openCommand) || (c == List.SELECT_COMMAND)) {
                List l = (List)s;
                int i = l.getSelectedIndex();
                if (i != -1) {
                    String val = l.getString(i);
                    // An entry that ends in the platform separator, '/' or '\\' is a directory and
                    // opens a new level; any other entry is previewed on a new thread.
                    if ((val != null) && (val.length() != 0)) { // user clicked on item
                        int len = val.length();
                        // The list just used stays on the stack, so its selection becomes part of
                        // the path for the next level.
                        if (len > 0 &&
                            (val.endsWith(pathSeparator) ||
                             (val.charAt(len-1) == '/') ||
                             (val.charAt(len-1) == '\\'))) {
                            // clicked on a directory
                            loadDirectory(val);
                        } else {
                            // clicked on a file
                            Thread t = new Thread(new PreviewTask(this));
                            t.start();
                        }
                    }
                }
            } else if (c == cancelCommand) {
                // Cancel leaves the browser for the screen it was started from, which depends on
                // the mode.
                if (saveMode) {
                    display.setCurrent(returnScreen);
                } else {
                    display.setCurrent(previousList);
                }
            } else if ((c == backCommand) && (listStack.size() > 0)) {
                // handle back action
                listStack.removeElement(listStack.lastElement());
                // Back pops the current level and shows the list beneath it, which keeps its old
                // selection. The roots list has no Back command, so the stack never empties here.
                browseList = (List)listStack.lastElement();
                display.setCurrent(browseList);
            }
        }
    }


    /**
     * Builds and shows the list for the next level: the roots when currentPath is null, otherwise
     * the directory named by the joined selections of the stacked lists. Directory entries get the
     * folder icon and files get the file icon. The commands added depend on the mode and on
     * whether any files were found. The new list is pushed on the stack and made current.
     */
    static void listDirectory(a fbi) {
        String pathstring = fbi.currentPath;
        Enumeration items = null;
        FileConnection fc = null;
        String fullPath = pathstring;

        try {
            if (pathstring == null) {
                // list roots
                items = FileSystemRegistry.listRoots();
            } else {
                // list directory
                fullPath = fbi.getSelectedPath();
                try {
                    fc = (FileConnection)Connector.open(
                        "file://localhost/" + fullPath);
                } catch (Exception dirException) {
                    fc = (FileConnection)Connector.open(
                        "file:///" + fullPath);
                }
                if (fc != null) { items = fc.list(); }
            }
        } catch (SecurityException sex) {
            // filesystem access denied
            Alert a = new Alert("Access denied",
                                "PicoMail cannot access the filesystem. Please try installing the 'unsigned' version of PicoMail by visiting 'http://mailclient.example/wap' using your cellphone browser, selecting the 'unsigned' version of PicoMail, then trying this operation again with that version of PicoMail.",
                                null,
                                AlertType.ERROR);
            // When access is refused, the alert leads back to the calling screen for the current
            // mode, and no list is built or pushed.
            a.setTimeout(Alert.FOREVER);
            if (fbi.saveMode) {
                fbi.display.setCurrent(a, fbi.returnScreen);
            } else {
                fbi.display.setCurrent(a, fbi.previousList);
            }
            return;
        } catch (Exception e) {
        }

        // create UI
        String displayString = "Root directories";
        // Other failures leave items null, so an empty list still appears with Cancel and, below
        // the roots, Back. The roots list is titled "Root directories" because its fullPath stays
        // null.
        if (fullPath != null) { displayString = fullPath; }
        fbi.browseList = new List(displayString, List.IMPLICIT);

        // fill in list with items in directory
        String val;
        int len;
        // Counts only files; Launch and Attach are offered only when the count is above zero.
        int numFiles = 0;
        if (items != null) {
            while (items.hasMoreElements()) {
                val = (String)items.nextElement();
                if (val != null) {
                    len = val.length();
                    if (len > 0 &&
                        (val.endsWith(fbi.pathSeparator) ||
                         (val.charAt(len-1) == '/') ||
                         (val.charAt(len-1) == '\\'))) {
                        // directory
                        fbi.browseList.append(val, fbi.folderIcon);
                    } else {
                        numFiles++;
                        fbi.browseList.append(val, fbi.fileIcon);
                    }
                }
            }
        }

        if (fc != null) {
            try { fc.close(); } catch (java.io.IOException ex) { ; }
        }

        // add commands
        if (fbi.browseList.size() > 0) {
            // Open is offered only when there is at least one entry to select.
            fbi.browseList.addCommand(openCommand);
        }
        if (numFiles > 0) {
            fbi.browseList.addCommand(launchCommand);
        }
        // Save mode offers Save As in every directory; browse mode offers Attach only when files
        // are present and readOnly is false.
        if (fbi.saveMode) {
            fbi.browseList.addCommand(saveAsCommand);
        } else if (numFiles > 0) {
            if (!fbi.readOnly) {
                fbi.browseList.addCommand(attachCommand);
            }
        }
        fbi.browseList.addCommand(cancelCommand);
        // Back is added only below the roots, so popping a level always leaves a list on the
        // stack.
        if (pathstring != null) {
            fbi.browseList.addCommand(backCommand);
        }

        // add list to display
        fbi.browseList.setCommandListener(fbi);
        // Pushing the list here is what makes its selection part of later paths.
        fbi.listStack.addElement(fbi.browseList);
        fbi.display.setCurrent(fbi.browseList);
    }


    /**
     * Gives the task threads access to the private saveToPath.
     */
    static boolean trySaveToPath(a fbi) {
        return fbi.saveToPath();
    }

    /**
     * Reads the selected file and first passes it to the image viewer. If no image loads, shows
     * the file's text instead, or an error alert when the name is empty or nothing could be read.
     * Either viewer returns to the browse list that was showing when the preview started.
     */
    static void previewFile(a fbi) {
        boolean previewed = false;
        String fname = fbi.getSelectedPath();
        byte[] fdata = null;

        // attempt to show an image first
        if ((fname != null) && fname.length() != 0) {
            fdata = fbi.readFile(fname);
            if (fdata != null) {
                com.weldatec.picomail.ImageViewer iv =
                    new com.weldatec.picomail.ImageViewer(fbi.midlet,
                                                              fbi.display,
                                                              fbi.display.getCurrent(),
                                                              fdata,
                                                              null,
                                                              null);
                if (iv.isLoaded()) {
                    previewed = true;
                    fbi.display.setCurrent(iv);
                }
            }
        }

        if (!previewed) {
            // attempt to show text next
            if ((fname == null) || (fname.length() == 0) ||
                (fdata == null) || (fdata.length <= 0)) {
                // failure notice
                Alert a = new Alert("Error",
                                    "PicoMail cannot preview this file.",
                                    null,
                                    AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                fbi.display.setCurrent(a, fbi.display.getCurrent());
            } else {
                fbi.previewReturn = fbi.display.getCurrent();
                fbi.previewBox = new TextBox(fname,
                                             null,
                                             1024,
                                             TextField.UNEDITABLE);
                fbi.previewBox.addCommand(backCommand);
                fbi.previewBox.setCommandListener(fbi);

                String textMsg;
                // Only the first 1024 bytes are decoded, using the platform default encoding. The
                // result is cut to 1023 characters if it still exceeds the box's 1024-character
                // limit.
                if (fdata.length > 1024) {
                    textMsg = new String(fdata, 0, 1024);
                } else {
                    textMsg = new String(fdata);
                }
                if (textMsg.length() > 1024) {
                    textMsg = textMsg.substring(0, 1023);
                }

                fbi.previewBox.setString(textMsg);
                fbi.display.setCurrent(fbi.previewBox);
            }
        }
    }
}
