// Stand-in for the JSR-135 (Mobile Media API) interface of the same name: the MIDP 2.0 media subset
// that MicroEmulator ships lacks it, and no registry serves it. Only the members the client calls.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
