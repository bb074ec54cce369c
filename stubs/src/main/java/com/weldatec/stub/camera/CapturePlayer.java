// Stand-in for the phone camera: the JSR-135 Player that Manager.createPlayer("capture://video" or
// "capture://image") returns. Its only control is a VideoControl (CameraVideoControl) whose
// getSnapshot returns a picture: the image file named by the system property picomail.camera.image,
// or else a drawn test picture.
package com.weldatec.stub.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

import com.weldatec.stub.media.BasePlayer;

public class CapturePlayer extends BasePlayer {
    private final CameraVideoControl videoControl = new CameraVideoControl();

    public CapturePlayer(String locator) throws MediaException {
        // Unlike JSR-135, which allows capture locators with parameters, this stub refuses them.
        if (!locator.equals("capture://video") && !locator.equals("capture://image")) {
            throw new MediaException("No such capture device: " + locator);
        }
    }

    public String getContentType() {
        return "video/x-camera";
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
