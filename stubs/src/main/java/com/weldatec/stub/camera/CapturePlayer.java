// Stand-in for the phone camera: the JSR-135 Player that Manager.createPlayer("capture://video" or
// "capture://image") returns. Its only control is a VideoControl (CameraVideoControl) whose
// getSnapshot returns a picture: the image file named by the system property picomail.camera.image,
// or else a drawn test picture.
package com.weldatec.stub.camera;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class CapturePlayer implements Player {
    private final String locator;
    private final CameraVideoControl videoControl = new CameraVideoControl();
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private int state = UNREALIZED;

    public CapturePlayer(String locator) throws MediaException {
        if (!locator.equals("capture://video") && !locator.equals("capture://image")) {
            throw new MediaException("No such capture device: " + locator);
        }
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public void realize() throws MediaException {
        checkOpen();
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            fire(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    public void deallocate() {
        checkOpen();
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            fire(PlayerListener.CLOSED, null);
        }
    }

    private void fire(String event, Object data) {
        for (PlayerListener l : new Vector<PlayerListener>(listeners)) {
            l.playerUpdate(this, event, data);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("A camera has no media time");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-camera";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {videoControl};
    }

    public Control getControl(String type) {
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return videoControl;
        }
        return null;
    }
}
