// Stand-in for the JSR-205 (Wireless Messaging API 2.0) interface of the same name, which no registry
// serves; only the members the client and the radio stand-in call.
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    boolean addAddress(String type, String address);

    String[] getAddresses(String type);

    void addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();

    void setHeader(String headerField, String headerValue);

    void setSubject(String subject);

    String getSubject();

    void setStartContentId(String contentId);

    String getStartContentId();
}
