// The part of a JSR-135 Player that the device stand-ins (the camera's CapturePlayer, the network media
// StreamPlayer) share: the lifecycle states, the listeners, no media time, unknown duration. A subclass gives
// the content type and the controls.
package com.weldatec.stub.media;

import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class BasePlayer implements Player {
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private int state = UNREALIZED;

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
        // A started player falls straight to REALIZED with no STOPPED event, where JSR-135 stops
        // it first.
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
        throw new MediaException("Seeking is not offered");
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

    /**
     * The count is ignored, even 0 or on a started or closed player, where JSR-135 throws.
     */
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
}
