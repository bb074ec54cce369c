// Stand-in for the JSR-205 (Wireless Messaging API 2.0) class of the same name, which no registry
// serves; only the members the client and the radio stand-in call.
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {
    /** Largest part this phone accepts. */
    static final int MAX_SIZE = 300 * 1024;

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation,
            String encoding) throws IOException, SizeExceededException {
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("MIME type and content id are required");
        }
        if (encoding != null && !encoding.equals("")) {
            "".getBytes(encoding);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_SIZE) {
                    throw new SizeExceededException("part larger than " + MAX_SIZE + " bytes");
                }
            }
        }
        this.content = out.toByteArray();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public int getLength() {
        return content.length;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
