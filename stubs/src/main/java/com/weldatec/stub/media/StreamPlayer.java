// Stand-in for the phone's media player on network media: the JSR-135 Player that
// Manager.createPlayer("http://..." or "https://...") returns (MicroEmulator's returns null). It fetches
// the media over HTTP, reports its content type, and "plays" it silently: started until stopped or
// closed, duration unknown. Its controls are a VolumeControl and, for video/* content, a VideoControl
// whose display is a text item.
package com.weldatec.stub.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class StreamPlayer extends BasePlayer {
    private final String contentType;
    private final Volume volume = new Volume();
    private final Video video;

    public StreamPlayer(String locator) throws IOException, MediaException {
        HttpURLConnection c = (HttpURLConnection) new URL(locator).openConnection();
        try {
            if (c.getResponseCode() / 100 != 2) {
                throw new MediaException("HTTP " + c.getResponseCode() + " for " + locator);
            }
            String type = c.getContentType();
            if (type == null) {
                throw new MediaException("No content type for " + locator);
            }
            int semi = type.indexOf(';');
            contentType = (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                while (in.read(buf) > 0) {
                    // fetched, as a player does before it plays; nothing is kept
                }
            }
        } finally {
            c.disconnect();
        }
        video = contentType.startsWith("video/") ? new Video("Video", "[video]") : null;
    }

    public String getContentType() {
        return contentType;
    }

    public Control[] getControls() {
        return video == null ? new Control[] {volume} : new Control[] {volume, video};
    }

    public Control getControl(String type) {
        if ("VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type)) {
            return volume;
        }
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return video;
        }
        return null;
    }

    /** The volume: a level 0..100 and a mute flag, kept in memory. */
    static class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        /**
         * Unlike JSR-135, listeners get no VOLUME_CHANGED event from a change of level or mute
         * here.
         */
        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }

    /** The video display: a text item; full screen is only remembered. The camera's viewfinder is one too. */
    public static class Video implements VideoControl {
        private final String label;
        private final String text;
        private boolean fullScreen;

        protected Video(String label, String text) {
            this.label = label;
            this.text = text;
        }

        /**
         * Unlike JSR-135, which throws IllegalStateException on a second call, every call here
         * returns a new item.
         */
        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_GUI_PRIMITIVE) {
                throw new IllegalStateException("Only USE_GUI_PRIMITIVE is supported");
            }
            return new StringItem(label, text);
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
            fullScreen = fullScreenMode;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            throw new MediaException("No snapshot of a stream");
        }
    }
}
