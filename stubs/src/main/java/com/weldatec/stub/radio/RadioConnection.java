// Stand-in for the phone's SMS/MMS radio (see Radio): a JSR-120/205 MessageConnection opened as
// "sms://<number>" or "mms://<number>"; send() writes the message under the radio folder. Receiving
// is not offered.
package com.weldatec.stub.radio;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;
import org.microemu.device.ui.EventDispatcher;

public class RadioConnection implements MessageConnection, ClosedConnection {
    private final String scheme;
    private String url;
    private boolean closed;

    protected RadioConnection(String scheme) {
        this.scheme = scheme;
    }

    public Connection open(String name) throws IOException {
        if (name == null || !name.startsWith(scheme + "://")) {
            throw new IllegalArgumentException("Not an " + scheme + " address: " + name);
        }
        url = name;
        return this;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
    }

    /** The address messages go to, or null for a server connection ("sms://:port"). */
    private String destination() {
        String rest = url.substring(scheme.length() + 3);
        return rest.length() == 0 || rest.charAt(0) == ':' ? null : url;
    }

    public Message newMessage(String type) {
        return newMessage(type, destination());
    }

    public Message newMessage(String type, String address) {
        if (scheme.equals("sms") && TEXT_MESSAGE.equals(type)) {
            return new RadioMessage(address);
        }
        if (scheme.equals("mms") && "multipart".equals(type)) {
            return new RadioMultipartMessage(address);
        }
        throw new IllegalArgumentException("Message type " + type + " not offered by " + scheme);
    }

    public int numberOfSegments(Message message) {
        if (message instanceof RadioMessage) {
            String text = ((RadioMessage) message).getPayloadText();
            return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
        }
        return 1;
    }

    /**
     * A real server connection waits for an incoming message; this stub always throws.
     */
    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("Receiving is not offered by the radio stand-in");
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        checkOpen();
        if (message == null) {
            throw new NullPointerException();
        }
        if (message.getAddress() == null) {
            throw new IllegalArgumentException("Message has no address");
        }
        Radio.store(scheme, message);
        awaitScreens();
    }

    /**
     * A phone's radio takes a moment to send. Here the message is written at once, so send() waits until the
     * screens the MIDlet asked for before sending (its progress form: MicroEmulator's Display.setCurrent queues
     * them on the event thread) are shown; a result shown after send() then is not covered by them.
     */
    private static void awaitScreens() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            return;
        }
        final CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                shown.countDown();
            }
        });
        try {
            shown.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A real connection calls the listener on each incoming message; this stub ignores it.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
        checkOpen();
    }

    public void close() throws IOException {
        closed = true;
    }
}
