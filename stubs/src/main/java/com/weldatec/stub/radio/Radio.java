// Stand-in for the phone's SMS/MMS radio: every message sent through an sms:// or mms:// connection
// is written as files under the folder named by the system property picomail.radio.dir (default:
// <java.io.tmpdir>/picomail-radio). One sub-folder per message, named <sms|mms>-<millis>-<n>:
//   addresses.txt   one line "<type>: <address>" per address (type to, cc or bcc; an SMS has one "to")
//   text.txt        the text of an SMS (UTF-8)
//   headers.txt     MMS: "subject: ...", "start: <content id>", then "<header>: <value>" lines
//   parts.txt       MMS: one line per part "<i>\t<content id>\t<MIME type>\t<location>\t<encoding>\t<length>"
//                   (an absent location or encoding is empty)
//   part<i>         MMS: the bytes of part i
package com.weldatec.stub.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

public final class Radio {
    /** System property: the folder the sent messages are written under. */
    public static final String DIR_PROPERTY = "picomail.radio.dir";

    private static final AtomicInteger counter = new AtomicInteger();

    private Radio() {
    }

    public static File folder() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.length() == 0) {
            dir = new File(System.getProperty("java.io.tmpdir"), "picomail-radio").getPath();
        }
        return new File(dir);
    }

    /** Writes one sent message; returns its folder. */
    public static synchronized File store(String kind, Message message) throws IOException {
        File dir = new File(folder(), kind + "-" + System.currentTimeMillis() + "-" + counter.incrementAndGet());
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        StringBuilder addresses = new StringBuilder();
        if (message instanceof MultipartMessage) {
            MultipartMessage mm = (MultipartMessage) message;
            for (String type : new String[] {"to", "cc", "bcc"}) {
                String[] list = mm.getAddresses(type);
                if (list != null) {
                    for (String a : list) {
                        addresses.append(type).append(": ").append(a).append('\n');
                    }
                }
            }
            StringBuilder headers = new StringBuilder();
            if (mm.getSubject() != null) {
                headers.append("subject: ").append(mm.getSubject()).append('\n');
            }
            if (mm.getStartContentId() != null) {
                headers.append("start: ").append(mm.getStartContentId()).append('\n');
            }
            if (mm instanceof RadioMultipartMessage) {
                headers.append(((RadioMultipartMessage) mm).headerLines());
            }
            write(new File(dir, "headers.txt"), headers.toString());
            StringBuilder parts = new StringBuilder();
            MessagePart[] list = mm.getMessageParts();
            for (int i = 0; list != null && i < list.length; i++) {
                MessagePart p = list[i];
                parts.append(i).append('\t').append(p.getContentID()).append('\t').append(p.getMIMEType())
                        .append('\t').append(orEmpty(p.getContentLocation())).append('\t').append(orEmpty(p.getEncoding()))
                        .append('\t').append(p.getLength()).append('\n');
                write(new File(dir, "part" + i), p.getContent());
            }
            write(new File(dir, "parts.txt"), parts.toString());
        } else {
            addresses.append("to: ").append(message.getAddress()).append('\n');
            if (message instanceof TextMessage) {
                String text = ((TextMessage) message).getPayloadText();
                write(new File(dir, "text.txt"), text == null ? "" : text);
            }
        }
        write(new File(dir, "addresses.txt"), addresses.toString());
        return dir;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void write(File f, String text) throws IOException {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File f, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
