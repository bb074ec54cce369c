/*
 * End-to-end mail tests that drive the app on an emulated phone against the local mail server
 * PhoneJob starts, then check both the screens and the files in the server's store folder. Each
 * test walks the menus the way a user would: account setup by auto-configuration, receiving and
 * opening a message, sending, and following links in an HTML message. Two tests put a JDK
 * HttpServer in front of the app. One serves fixed HTML pages. The other is a relay that forwards
 * requests to the mail server's port, holding them on a latch or cutting the reply short. The
 * static helpers page and readAll are also used by RulesTest.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** The mail jobs of build 2.3 against the server stand-in. */
public class MailJobsTest extends PhoneJob {

    @Test
    public void setUpAnAccountByAutoConfiguration() throws Exception {
        // A fresh phone with no account, so Accounts starts with the New Account form.
        start();
        phone.select("Accounts");
        phone.waitFor("New Account");
        phone.set("Email address: ", "user@example.com");
        phone.command("Save");
        // The question names the domain part of the typed address. Yes asks the server for that
        // domain's settings, and the note asserted below comes from the autoconfig properties
        // written in startServer.
        phone.waitFor("find suggested email server settings for: example.com?");
        phone.command("Yes");
        phone.waitFor("successfully loaded");
        assertTrue(phone.text(), phone.text().contains("Mail for example.com is kept here."));
        phone.command("Ok");
        phone.waitFor("Email password");
        phone.set("Email password: ", "secret");
        phone.command("Save");
        // Privacy is a main-menu entry, so waiting for it confirms that Save returned to the main
        // menu.
        phone.waitFor("Privacy");
        phone.select("Accounts");
        phone.waitFor("user@example.com");
        assertEquals("Accounts", phone.title());
    }

    @Test
    public void receiveMailAndOpenAMessage() throws Exception {
        // The account is set up through auto-configuration with the password stored in the store's
        // .password file, so the login succeeds.
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Welcome");
        assertEquals("INBOX", phone.title());
        assertTrue(phone.lines().get(0).contains("Postmaster"));
        phone.select("Welcome");
        phone.waitFor("Hello from the store.");
        assertEquals("Welcome", phone.title());
        assertTrue(phone.lines().contains("From: Postmaster <postmaster@example.com>"));
        // Opening the message must make the server record its number in the folder's .seen file; 1
        // is the number of 1.eml.
        assertEquals("1", read(new File(store, "user@example.com/INBOX/.seen")).trim());
    }

    @Test
    public void sendAMail() throws Exception {
        startWithAccount();
        // compose adds the recipient as a new contact and ends on the message body.
        compose("Hello", "Hi Bob");
        phone.command("Preview");
        phone.waitUntil(d -> "Preview".equals(d.getTitle()), 8000);
        phone.command("Send");
        phone.waitFor("Message sent successfully");
        // The recipient's INBOX is created empty in startServer, so the first delivered message is
        // 1.eml. A copy is also expected as 1.eml in the sender's Sent folder.
        String mail = read(new File(store, "bob@example.com/INBOX/1.eml"));
        assertTrue(mail, mail.contains("Subject: Hello"));
        assertTrue(mail, mail.contains("Hi Bob"));
        assertTrue(new File(store, "user@example.com/Sent/1.eml").exists());
    }

    @Test
    public void fetchAWebPageAndFollowALink() throws Exception {
        // Port 0 lets the system pick a free loopback port. The actual port is read back before
        // any page is registered, because page A's link has to name it.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String site = "http://127.0.0.1:" + web.getAddress().getPort();
        // Page A links to page B by an absolute URL, so following it makes the app fetch over HTTP
        // again.
        page(web, "/a.html", "<html><head><title>Page A</title></head><body><p>This is page A.</p>"
                + "<a href=\"" + site + "/b.html\">Go to B</a></body></html>");
        page(web, "/b.html", "<html><head><title>Page B</title></head><body><p>Arrived at page B.</p></body></html>");
        web.start();
        try {
            // Written as 2.eml before start so the inbox already holds it. The text/html content
            // type makes the anchor to page A a clickable item on the message screen.
            write("user@example.com/INBOX/2.eml", "From: Bob <bob@example.com>\r\nTo: user@example.com\r\n"
                    + "Subject: Links\r\nContent-Type: text/html; charset=utf-8\r\n\r\n"
                    + "<p>See <a href=\"" + site + "/a.html\">the first page</a>.</p>\r\n");
            startWithAccount();
            phone.select("Receive");
            phone.waitFor("Links");
            phone.select("Links");
            phone.waitFor("the first page");
            // Links are Form items rather than list entries, so click fires the item's default
            // command instead of using select.
            click("the first page");
            phone.waitFor("This is page A.");
            assertEquals("Page A", phone.title());
            click("Go to B");
            phone.waitFor("Arrived at page B.");
            assertEquals("Page B", phone.title());
            // Back from page B must land on page A again, not on the message.
            phone.command("Back");
            phone.waitFor("This is page A.");
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            web.stop(0);
        }
    }

    static void page(HttpServer web, String path, String html) {
        // Encoded once, outside the handler, so the length sent in the header matches the bytes
        // written; for example "é" counts as two bytes, not one character.
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        web.createContext(path, ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response; the handler writes the whole body first.
            ex.close();
        });
    }

    /** Auto-configuration's reply cut short (the connection ends before its announced length) is an error to try again. */
    @Test
    public void replyCutShortIsReportedAsAnError() throws Exception {
        // A latch of 0 lets each request through at once, and true cuts each reply in half. The
        // relay forwards to the current port, and then port is replaced by the relay's own port.
        HttpServer relay = relay(port, new CountDownLatch(0), true);
        // This has to happen before start(), which builds the app's server property from port.
        port = relay.getAddress().getPort();
        try {
            start();
            askForServerSettings();
            phone.waitFor("There was an issue communicating with the server, please try your request again");
            // A truncated reply must end on the error screen with a retry message, not as loaded
            // settings.
            assertEquals("Error", phone.title());
        } finally {
            relay.stop(0);
        }
    }

    /** A request stopped while the server has not answered ends there: its late reply is not taken. */
    @Test
    public void stoppedRequestEndsWithoutItsReply() throws Exception {
        // A latch of 1 keeps the relay's handler waiting, so the request stays unanswered while
        // the test presses Stop.
        CountDownLatch stopped = new CountDownLatch(1);
        HttpServer relay = relay(port, stopped, false);
        port = relay.getAddress().getPort();
        try {
            start();
            askForServerSettings();
            phone.waitFor("Contacting server");
            phone.command("Stop");
            phone.waitFor("Email Configuration");
            // Releasing the latch lets the relay forward the request, so the real reply reaches
            // the app after it was stopped.
            stopped.countDown();
            // One second gives the late reply time to arrive. The screen must still be the
            // configuration question and must not have moved on to the loaded settings.
            Thread.sleep(1000);
            assertTrue(phone.text(), phone.text().contains("Email Configuration"));
        } finally {
            relay.stop(0);
        }
    }

    /** Passes each request on to the server stand-in on this port once held is counted down; with half, each reply ends halfway through its Content-Length. */
    static HttpServer relay(int server, CountDownLatch held, boolean half) throws IOException {
        // Each call makes its own server on a free loopback port and starts it before returning
        // it.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            try {
                // If the latch is never counted down, the 10-second timeout still lets the request
                // through; the boolean result is ignored.
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // passes it on now
            }
            // Forwards the same path and query to the given port. setDoOutput makes
            // HttpURLConnection send a POST carrying the original body.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server + ex.getRequestURI()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(readAll(ex.getRequestBody()));
            // getInputStream sends the request and reads the whole reply, so the relay answers
            // only after the server has answered.
            byte[] reply = readAll(c.getInputStream());
            // Only the X-PICOSID header is copied back, so the app keeps its session id across
            // requests; every other header of the server's reply is dropped.
            String session = c.getHeaderField("X-PICOSID");
            if (session != null) {
                ex.getResponseHeaders().set("X-PICOSID", session);
            }
            // The header announces the full length, but with half only the first length/2 bytes
            // are written. For example, a 101-byte reply announces 101 and sends 50 before the
            // exchange is closed.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply, 0, half ? reply.length / 2 : reply.length);
            ex.close();
        });
        relay.start();
        return relay;
    }

    /**
     * Reads until read returns -1, in 4096-byte chunks. An empty stream gives an empty array, and
     * the stream is left open.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
