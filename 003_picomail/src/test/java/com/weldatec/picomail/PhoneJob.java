package com.weldatec.picomail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.weldatec.harness.Phone;
import com.weldatec.stub.server.Server;

/**
 * Build 2.3 as a user meets it: PicoMail in MicroEmulator with no window, the server stand-in on a free
 * loopback port with a small store made here, the radio folder and the phone's contact list in temp folders.
 */
public abstract class PhoneJob {

    /**
     * Mail line endings are CRLF. Tests derive other messages from this by string replacement.
     */
    static final String WELCOME = "From: Postmaster <postmaster@example.com>\r\nTo: user@example.com\r\n"
            + "Subject: Welcome\r\nDate: Thu, 1 Jan 2026 09:00:00 +0000\r\n\r\nHello from the store.\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Phone phone;
    File store;
    File radio;
    File contacts;
    int port;

    @Before
    public void startServer() throws Exception {
        // The store layout each test begins with. Tests may overwrite any of these files before
        // starting the app.
        store = tmp.newFolder("store");
        // Maps only example.com to the loopback ports. Other domains get no settings. The note
        // line is shown to the user on success.
        write("autoconfig.properties", "example.com.imap = 127.0.0.1:143\nexample.com.pop = 127.0.0.1:110\nexample.com.smtp = 127.0.0.1:25\n"
                + "example.com.note = Mail for example.com is kept here.\n");
        write("user@example.com/INBOX/1.eml", WELCOME);
        // Matches the password the tests type. Writing a different one forces a wrong-password
        // reply.
        write("user@example.com/.password", "secret");
        // Bob's INBOX exists but is empty, so his first received mail is 1.eml.
        new File(store, "bob@example.com/INBOX").mkdirs();
        radio = tmp.newFolder("radio");
        contacts = new File(tmp.getRoot(), "contacts.txt");
        // 0 asks for a free port; the returned port is what start() gives the app.
        port = Server.start(0, store);
    }

    @After
    public void stop() {
        // The phone is closed before the server, so the app does not outlive the server it talks
        // to.
        if (phone != null) {
            phone.close();
        }
        Server.stop();
        // These JVM-wide properties would otherwise leak into the next test.
        System.clearProperty("picomail.radio.dir");
        System.clearProperty("picomail.contacts");
        System.clearProperty("picomail.camera.image");
    }

    /** The JAD's MIDlet-Jar-Size, as a phone that installed PicoMail from its JAD gives it (null: no JAD). */
    String jarSize = "123456";

    /** Starts PicoMail and waits for its main menu. */
    Phone start() throws Exception {
        // Each path is set both for this JVM and as a phone property, so code on either side finds
        // it.
        System.setProperty("picomail.radio.dir", radio.getPath());
        System.setProperty("picomail.contacts", contacts.getPath());
        File dir = new File(tmp.getRoot(), "phone");
        // 8000 ms matches the waitUntil timeouts used in the tests.
        phone = new Phone(dir).timeout(8000)
                .property("picomail.server", "http://127.0.0.1:" + port)
                .property("picomail.radio.dir", radio.getPath())
                .property("picomail.contacts", contacts.getPath());
        if (jarSize != null) {
            phone.appProperty("MIDlet-Jar-Size", jarSize);
        }
        phone.start("com.weldatec.picomail.PicoMail");
        // "Privacy" is a main-menu entry, so seeing it means the menu is up.
        phone.waitFor("Privacy");
        return phone;
    }

    /** From the main menu: Accounts, a new account for user@example.com, and Yes to ask the server for its settings. */
    void askForServerSettings() {
        phone.select("Accounts");
        phone.waitFor("New Account");
        phone.set("Email address: ", "user@example.com");
        phone.command("Save");
        phone.waitFor("Email Configuration");
        phone.command("Yes");
    }

    /** From the main menu: Accounts, a new account for user@example.com filled by auto-configuration, up to its form. */
    void newAutoConfiguredAccount() {
        askForServerSettings();
        phone.waitFor("successfully loaded");
        phone.command("Ok");
        phone.waitFor("Email password");
    }

    /** Starts PicoMail and sets up user@example.com through Accounts with the server's auto-configuration. */
    Phone startWithAccount() throws Exception {
        start();
        newAutoConfiguredAccount();
        phone.set("Email password: ", "secret");
        phone.command("Save");
        phone.waitFor("Privacy");
        return phone;
    }

    /** Main menu Receive, then the store's "Welcome" message opened. */
    void openWelcome() {
        phone.select("Receive");
        phone.waitFor("Welcome");
        phone.select("Welcome");
        phone.waitFor("Hello from the store.");
    }

    /** A message whose link "Site" goes to this address, received and opened, and the link followed. */
    void openSite(String address) throws Exception {
        write("user@example.com/INBOX/2.eml", "From: Bob <bob@example.com>\r\nTo: user@example.com\r\nSubject: Links\r\n"
                + "Content-Type: text/html\r\n\r\n<a href=\"" + address + "\">Site</a>\r\n");
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Links");
        phone.select("Links");
        phone.waitFor("Site");
        click("Site");
    }

    /** From an open message back to the main menu, then Settings > Advanced. */
    void advancedSettings() {
        phone.command("Back");
        // An open message goes back to INBOX, then INBOX goes back to the main menu.
        phone.waitUntil(d -> "INBOX".equals(d.getTitle()), 8000);
        phone.command("Back");
        phone.waitFor("Privacy");
        phone.select("Settings");
        phone.waitFor("PicoMail password");
        phone.command("Advanced");
        phone.waitUntil(d -> "Advanced Settings".equals(d.getTitle()), 8000);
    }

    /** Main menu Send: subject, Bob as a new contact in To, the text; ends on the message body. */
    void compose(String subject, String text) {
        phone.select("Send");
        phone.waitFor("Subject");
        phone.set("Subject", subject);
        phone.command("To");
        phone.waitFor("New Contact");
        phone.command("New Contact");
        phone.waitFor("Phone number");
        phone.set("Display name: ", "Bob");
        phone.set("Email address: ", "bob@example.com");
        phone.command("Save");
        phone.waitFor("(Bob)bob@example.com");
        phone.command("Ok");
        phone.waitFor("Subject");
        phone.command("Msg body");
        phone.waitFor("Msg Body");
        // The body editor's field has an empty label.
        phone.set("", text);
    }

    /** Fires the default command of the Form item showing this text (a link or attachment row), as its select key does. */
    void click(String text) throws Exception {
        // Only works on a Form screen; any other screen fails the cast.
        Form form = (Form) phone.current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A StringItem is matched on its text, any other item on its label. The first item
            // that contains the text wins.
            String shown = item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel();
            if (shown != null && shown.contains(text)) {
                // These Item fields are private, so reflection reads them. The listener is called
                // the way a key press would call it.
                Command c = (Command) field(Item.class, "defaultCommand").get(item);
                ItemCommandListener l = (ItemCommandListener) field(Item.class, "commandListener").get(item);
                // Runs on the event thread like real key events, not on the test thread.
                phone.onEventThread(() -> l.commandAction(c, item));
                return;
            }
        }
        throw new AssertionError("no item '" + text + "' on\n" + phone.text());
    }

    /** Moves a List's highlight to the element without selecting it (then a screen command acts on it). */
    void highlight(String element) {
        // Only works on a List screen. contains matching picks the first element holding the text.
        List list = (List) phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).contains(element)) {
                int index = i;
                // The true flag only highlights; no select command is fired.
                phone.onEventThread(() -> list.setSelectedIndex(index, true));
                return;
            }
        }
        throw new AssertionError("no element '" + element + "' on\n" + phone.text());
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    File write(String path, String text) throws Exception {
        // Paths are relative to the server's store. Parent folders are created as needed.
        File f = new File(store, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
