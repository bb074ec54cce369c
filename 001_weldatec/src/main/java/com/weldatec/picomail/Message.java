/*
 * Decodes a stored message from a byte array in one fixed order with DataInputStream: sender, To,
 * Cc and Bcc lists, subject, body, then attachment names. Address strings are parsed into
 * EmailAddress objects. A blank subject shows as "(No Subject)", while rawSubject keeps the stored
 * value.
 */
package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class Message {

    private static EmailAddress[] readAddresses(DataInputStream in) throws IOException {
        int entries;
        // A count of zero or less yields null rather than an empty array, so callers must check
        // each list.
        if ((entries = in.readInt()) <= 0) return null;
        EmailAddress[] addresses = new EmailAddress[entries];
        for (int i = 0; i < entries; ++i) {
            addresses[i] = new EmailAddress(in.readUTF());
        }
        return addresses;
    }

    public Message(int id, byte[] data) throws IOException {
        this.id = id;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        sender = in.readUTF();
        toList = readAddresses(in);
        ccList = readAddresses(in);
        bccList = readAddresses(in);
        rawSubject = in.readUTF();
        body = in.readUTF();
        attachments = new Vector();
        int attachmentCount = in.readInt();
        for (int i = 0; i < attachmentCount; ++i) {
            attachments.addElement(in.readUTF());
        }
        subject = rawSubject;
        if (subject == null || subject.length() == 0) subject = "(No Subject)";
    }

    protected int id;
    protected String subject;
    protected String sender;
    protected EmailAddress[] toList;
    protected EmailAddress[] ccList;
    protected EmailAddress[] bccList;
    protected String rawSubject;
    protected String body;
    protected Vector attachments;

}
