// Stand-in for the phone's MMS radio (see Radio): the JSR-205 multipart message, kept in memory until
// sent.
package com.weldatec.stub.radio;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

public class RadioMultipartMessage implements MultipartMessage {
    /** Largest whole message this phone sends. */
    static final int MAX_SIZE = 300 * 1024;

    private final Map<String, List<String>> addresses = new LinkedHashMap<String, List<String>>();
    private final List<MessagePart> parts = new ArrayList<MessagePart>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String subject;
    private String startContentId;

    public RadioMultipartMessage(String address) {
        addresses.put("to", new ArrayList<String>());
        addresses.put("cc", new ArrayList<String>());
        addresses.put("bcc", new ArrayList<String>());
        if (address != null) {
            addAddress("to", address);
        }
    }

    public boolean addAddress(String type, String address) {
        List<String> list = addresses.get(type == null ? null : type.toLowerCase());
        if (list == null || address == null || !address.startsWith("mms://") && address.indexOf("://") >= 0) {
            throw new IllegalArgumentException("Bad address: " + type + " " + address);
        }
        list.add(address);
        return true;
    }

    public String[] getAddresses(String type) {
        List<String> list = addresses.get(type == null ? null : type.toLowerCase());
        return list == null || list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }

    public String getAddress() {
        List<String> to = addresses.get("to");
        return to.isEmpty() ? null : to.get(0);
    }

    public void setAddress(String address) {
        if (address != null) {
            addAddress("to", address);
        }
    }

    public Date getTimestamp() {
        return null;
    }

    /**
     * A part whose content ID is already in the message is still added here, unlike JSR-205, whose
     * addMessagePart throws IllegalArgumentException for that case.
     */
    public void addMessagePart(MessagePart part) throws SizeExceededException {
        int size = part.getLength();
        for (MessagePart p : parts) {
            size += p.getLength();
        }
        if (size > MAX_SIZE) {
            throw new SizeExceededException("message larger than " + MAX_SIZE + " bytes");
        }
        parts.add(part);
    }

    public MessagePart[] getMessageParts() {
        return parts.toArray(new MessagePart[parts.size()]);
    }

    /**
     * Any field name and value is kept here, unlike JSR-205, whose setHeader throws
     * IllegalArgumentException for an unknown header field or an incorrect value.
     */
    public void setHeader(String headerField, String headerValue) {
        headers.put(headerField, headerValue);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setStartContentId(String contentId) {
        this.startContentId = contentId;
    }

    public String getStartContentId() {
        return startContentId;
    }

    String headerLines() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append('\n');
        }
        return sb.toString();
    }
}
