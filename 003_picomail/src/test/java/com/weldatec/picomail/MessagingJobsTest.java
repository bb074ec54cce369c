/*
 * Phone-side jobs of the app: importing the phone's contact file, sending SMS and MMS, taking a
 * picture through the camera property, and attaching phone files. The app writes each sent message
 * as one folder in the radio directory. The tests read that folder's addresses.txt, text.txt,
 * headers.txt, parts.txt and the numbered part files. newContact and snapAndSend chain the UI
 * steps shared by several tests, and sent() requires exactly one message in the radio folder.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Build 2.3's phone jobs: the phone's contacts, SMS, MMS and the camera, through the device stand-ins. */
public class MessagingJobsTest extends PhoneJob {

    /** Main menu Contacts on an empty address book: No to the import offer, then a new contact. */
    void newContact(String name, String address, String number) {
        // The import offer is expected first, so this helper only fits an address book with no
        // contacts yet.
        phone.select("Contacts");
        phone.waitFor("Import contacts from phone contact list into PicoMail?");
        phone.command("No");
        phone.waitFor("New Contact");
        phone.set("Display name: ", name);
        phone.set("Email address: ", address);
        phone.set("Phone number: ", number);
        phone.command("Save");
        // The contact list shows the display name in parentheses, so this waits until the saved
        // contact is listed.
        phone.waitFor("(" + name + ")");
    }

    /** The one message the radio stand-in wrote. */
    File sent() {
        // One entry per sent message; on a mismatch the assertion message shows the folder names
        // found.
        File[] messages = radio.listFiles();
        assertEquals(Arrays.toString(messages), 1, messages.length);
        return messages[0];
    }

    @Test
    public void importThePhonesContactsSkippingDuplicates() throws Exception {
        // The first line is a comment. One entry matches the contact created next, and another has
        // no email address. "Added: 2 contacts" therefore means the duplicate was skipped and the
        // entry without an address was kept.
        Files.write(contacts.toPath(), ("# the phone's contacts\nAnn Lee;ann@example.com;+15550001\n"
                + "Bob;bob@example.com;+15550002\nCarl;;+15550003\n").getBytes("UTF-8"));
        start();
        newContact("Bob", "bob@example.com", "+15550002");
        phone.command("Import");
        phone.waitFor("Added: 2 contacts");
        // Closing and starting again over the same phone folder shows the imported contacts were
        // stored, not only shown.
        phone.close();
        start();
        phone.select("Contacts");
        phone.waitFor("(Bob)");
        // An entry without an email address shows only its number after the name.
        assertEquals(Arrays.asList("(Ann Lee)ann@example.com,+15550001", "(Bob)bob@example.com,+15550002",
                "(Carl)+15550003"), phone.lines());
    }

    @Test
    public void sendAnSmsToAContact() throws Exception {
        start();
        newContact("Bob", "bob@example.com", "+15550002");
        phone.command("Send SMS");
        phone.waitFor("Msg:");
        // The To field shows the chosen contact in the same form as the contact list.
        assertTrue(phone.text(), phone.text().contains("To: : (Bob)bob@example.com,+15550002"));
        phone.set("Msg: ", "Hello by SMS");
        phone.command("Send");
        phone.waitFor("EMail đã gửi tin nhắn thành công");
        File sms = sent();
        // With only text, the recipient is addressed by phone number with the sms scheme. text.txt
        // must equal the text exactly, with no trimming.
        assertEquals("to: sms://+15550002", read(new File(sms, "addresses.txt")).trim());
        assertEquals("Hello by SMS", read(new File(sms, "text.txt")));
    }

    /** Send SMS to the contact, a text, and a photo from the camera stand-in (a 40x30 picture). */
    File snapAndSend(String name, String address, String number, String text) throws Exception {
        // A 40x30 PNG is written and named by the camera property before start, so the app picks
        // it up.
        File picture = new File(tmp.getRoot(), "camera.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        System.setProperty("picomail.camera.image", picture.getPath());
        start();
        newContact(name, address, number);
        phone.command("Send SMS");
        phone.waitFor("Msg:");
        phone.set("Msg: ", text);
        // The first Snap photo opens the viewfinder; the second takes the picture and returns to
        // the message form, which then offers Remove image.
        phone.command("Snap photo");
        phone.waitFor("Camera: [viewfinder]");
        phone.command("Snap photo");
        phone.waitFor("Remove image");
        phone.command("Send");
        phone.waitFor("EMail đã gửi tin nhắn thành công");
        return sent();
    }

    @Test
    public void sendAnMmsWithTextAndAPicture() throws Exception {
        File mms = snapAndSend("Bob", "bob@example.com", "+15550002", "Look at this");
        // Adding a picture turns the message into an MMS, addressed with the mms scheme, and the
        // text also becomes the subject header.
        assertEquals("to: mms://+15550002", read(new File(mms, "addresses.txt")).trim());
        assertTrue(read(new File(mms, "headers.txt")).startsWith("subject: Look at this"));
        // parts.txt has one line per part in order, so part0 is the text and part1 the image.
        String[] parts = read(new File(mms, "parts.txt")).split("\n");
        assertTrue(parts[0], parts[0].contains("text/plain"));
        assertTrue(parts[1], parts[1].contains("image/"));
        assertEquals("Look at this", read(new File(mms, "part0")));
        assertEquals(40, ImageIO.read(new File(mms, "part1")).getWidth());
    }

    /** SMS character encoding ISO-8859-1 (Settings > Advanced > SMS): the MMS text part is in the encoding it declares. */
    @Test
    public void sendAnMmsTextInTheSetEncoding() throws Exception {
        // The encoding is set and saved through Settings, then snapAndSend starts the app again,
        // so the setting has to survive the restart.
        start();
        phone.select("Settings");
        phone.waitFor("PicoMail password");
        phone.command("Advanced");
        phone.waitUntil(d -> "Advanced Settings".equals(d.getTitle()), 8000);
        phone.command("SMS");
        phone.waitFor("SMS character encoding");
        phone.set("SMS character encoding: ", "ISO-8859-1");
        phone.command("Ok");
        phone.waitUntil(d -> "Advanced Settings".equals(d.getTitle()), 8000);
        phone.command("Ok");
        phone.waitFor("PicoMail password");
        phone.command("Ok");
        phone.waitFor("Privacy");
        phone.close();
        // Non-ASCII text makes the encoding visible: the text is 10 bytes in ISO-8859-1 but 12 in
        // UTF-8, so the byte comparison shows which one was used.
        File mms = snapAndSend("Bob", "bob@example.com", "+15550002", "Café crème");
        String[] parts = read(new File(mms, "parts.txt")).split("\n");
        assertTrue(parts[0], parts[0].contains("text/plain") && parts[0].contains("ISO-8859-1"));
        assertArrayEquals("Café crème".getBytes("ISO-8859-1"), Files.readAllBytes(new File(mms, "part0").toPath()));
    }

    @Test
    public void captureAPictureAndMailIt() throws Exception {
        // With an empty phone number, the MMS goes to the contact's email address under the mms
        // scheme.
        File mms = snapAndSend("Ann", "ann@example.com", "", "Photo for you");
        assertEquals("to: mms://ann@example.com", read(new File(mms, "addresses.txt")).trim());
        BufferedImage photo = ImageIO.read(new File(mms, "part1"));
        assertEquals(40, photo.getWidth());
        assertEquals(30, photo.getHeight());
    }

    /** Two phone files on the MMS form, one removed, Bob picked again through 0-9: the MMS holds the other file. */
    @Test
    public void attachPhoneFilesToAnMms() throws Exception {
        // Files under phone/fs/c in the phone folder are what the file browser lists under c/;
        // they are written before start.
        File c = new File(tmp.getRoot(), "phone/fs/c");
        c.mkdirs();
        Files.write(new File(c, "a.txt").toPath(), "first\n".getBytes("UTF-8"));
        Files.write(new File(c, "b.txt").toPath(), "second\n".getBytes("UTF-8"));
        start();
        newContact("Bob", "bob@example.com", "5550002");
        phone.command("Send SMS");
        phone.waitFor("Msg:");
        phone.set("Msg: ", "Two notes");
        for (String name : new String[] {"a.txt", "b.txt"}) {
            phone.command("Attach file");
            // Attach file opens the file browser as a List, so the wait checks the screen's type
            // rather than its text.
            phone.waitUntil(d -> d instanceof List, 5000);
            phone.select("c/");
            phone.waitFor(name);
            // highlight only moves the selection; the attach command, whose label is not in
            // English, then acts on the highlighted file.
            highlight(name);
            phone.command("Đính kèm");
            phone.waitFor("c/" + name);
        }
        // The Attachments field lists each attached path followed by a newline.
        assertTrue(phone.text(), phone.lines().contains("Attachments: : c/a.txt\nc/b.txt\n"));
        phone.command("Remove attachment");
        phone.waitFor("Attached files");
        highlight("a.txt");
        phone.command("Remove");
        // Ok after Remove leaves the attached-files list and returns to the message form.
        phone.command("Ok");
        phone.waitFor("Msg:");
        assertTrue(phone.text(), phone.lines().contains("Attachments: : c/b.txt\n"));
        phone.command("Send to");
        phone.waitFor("0-9");
        // This keeps a reference to the recipients screen, so the next wait can detect whatever
        // screen 0-9 opens without knowing its text.
        Displayable recipients = phone.current();
        phone.command("0-9");
        phone.waitUntil(d -> d != recipients, 5000);
        phone.command("Select");
        phone.waitFor("(Bob)");
        // Ok returns to the recipients screen, and the Ok that follows goes back to the message
        // form.
        phone.command("Ok");
        phone.waitFor("0-9");
        phone.command("Ok");
        phone.waitFor("Msg:");
        phone.command("Send");
        phone.waitFor("EMail đã gửi tin nhắn thành công");
        File mms = sent();
        String[] parts = read(new File(mms, "parts.txt")).split("\n");
        // Three parts are expected: the text, the remaining file named by its path, and a text/wml
        // part. part1 must hold exactly the second file's bytes.
        assertTrue(parts[1], parts[1].contains("c/b.txt"));
        assertTrue(parts[2], parts[2].contains("text/wml"));
        assertEquals("second\n", read(new File(mms, "part1")));
    }
}
