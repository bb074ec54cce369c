// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135 Manager): its members
// that the client and MicroEmulator call, with the same behaviour, except that createPlayer(String)
// (MicroEmulator's returns null for every locator) also opens the phone camera, "capture://...", as the
// camera stand-in com.weldatec.stub.camera.CapturePlayer, and network media, "http(s)://...", as the
// media player stand-in com.weldatec.stub.media.StreamPlayer. Takes effect only when the stubs jar
// precedes microemulator-2.0.4.jar on the class path.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import com.weldatec.stub.camera.CapturePlayer;
import com.weldatec.stub.media.StreamPlayer;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            Player player = new CapturePlayer(locator);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (locator != null && (locator.startsWith("http://") || locator.startsWith("https://"))) {
            Player player = new StreamPlayer(locator);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Other locators, and a null one, give null here; JSR-135's Manager never returns null but
        // throws instead.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
