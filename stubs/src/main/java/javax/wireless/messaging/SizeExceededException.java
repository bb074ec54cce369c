// Stand-in for the JSR-205 (Wireless Messaging API 2.0) class of the same name, which no registry
// serves; only what the client uses.
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
