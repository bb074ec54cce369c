// Stand-in for the phone camera's viewfinder and shutter: the JSR-135 VideoControl of CapturePlayer.
// The viewfinder is a text item, as a streamed video's; getSnapshot("encoding=png|jpg|jpeg|gif|bmp", or null for png) encodes
// the image file named by the system property picomail.camera.image, or else a drawn test picture.
package com.weldatec.stub.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.MediaException;

import com.weldatec.stub.media.StreamPlayer;

public class CameraVideoControl extends StreamPlayer.Video {
    /** System property: an image file the camera "sees"; without it a test picture is drawn. */
    public static final String IMAGE_PROPERTY = "picomail.camera.image";

    public CameraVideoControl() {
        super("Camera", "[viewfinder]");
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String format = "png";
        if (imageType != null) {
            int at = imageType.indexOf("encoding=");
            if (at < 0) {
                throw new MediaException("Unsupported image type: " + imageType);
            }
            format = imageType.substring(at + 9);
            // Any other parameters, such as width and height, are ignored, and the snapshot keeps
            // the picture's own size.
            int end = format.indexOf('&');
            if (end >= 0) {
                format = format.substring(0, end);
            }
            format = format.toLowerCase();
        }
        if (format.equals("jpeg")) {
            format = "jpg";
        }
        if (!format.equals("png") && !format.equals("jpg") && !format.equals("gif") && !format.equals("bmp")) {
            throw new MediaException("Unsupported encoding: " + format);
        }
        try {
            BufferedImage picture = picture();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(picture, format, out)) {
                throw new MediaException("Unsupported encoding: " + format);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException("Camera error: " + e.getMessage());
        }
    }

    private static BufferedImage picture() throws IOException {
        String file = System.getProperty(IMAGE_PROPERTY);
        BufferedImage source = null;
        if (file != null && file.length() > 0) {
            source = ImageIO.read(new File(file));
            if (source == null) {
                throw new IOException("Not an image: " + file);
            }
        }
        int w = source == null ? 160 : source.getWidth();
        int h = source == null ? 120 : source.getHeight();
        // RGB without alpha, so that every encoding (jpg, bmp) accepts it
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (source != null) {
            g.drawImage(source, 0, 0, Color.WHITE, null);
        } else {
            g.setColor(new Color(40, 90, 160));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.YELLOW);
            g.fillOval(w / 4, h / 4, w / 2, h / 2);
        }
        g.dispose();
        return image;
    }
}
