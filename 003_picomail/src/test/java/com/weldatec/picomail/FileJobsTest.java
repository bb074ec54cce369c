/*
 * Tests the phone's file jobs: browsing My Files, viewing a picture, attaching a phone file to a
 * sent mail, saving a received attachment, and Find keeping its options. phoneFiles writes the
 * phone's files under the tmp folder before the phone starts, because the roots are listed at
 * start. Mail is written into the stub store before start and read back from it, one .eml file per
 * message under the user's INBOX. Phone control and the start helpers come from PhoneJob.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Build 2.3's file jobs: My files, attaching and saving files, the camera. */
public class FileJobsTest extends PhoneJob {

    /** A 40x30 PNG and a text file in the phone's folder c/ (before the phone starts: it lists its roots then). */
    File phoneFiles() throws Exception {
        // The folder phone/fs/c shows on the phone as the root "c/".
        File c = new File(tmp.getRoot(), "phone/fs/c");
        c.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(c, "photo.png"));
        Files.write(new File(c, "note.txt").toPath(), "hello\n".getBytes("UTF-8"));
        return c;
    }

    @Test
    public void browseMyFilesAndViewAPicture() throws Exception {
        phoneFiles();
        start();
        phone.select("My Files");
        phone.waitFor("c/");
        phone.select("c/");
        phone.waitFor("note.txt");
        assertEquals("c/", phone.title());
        phone.select("photo.png");
        // Waits up to 5000 ms for the picture viewer, which is the first Canvas shown.
        Canvas viewer = (Canvas) phone.waitUntil(d -> d instanceof Canvas, 5000);
        Image shown = null;
        // Reflection reads the viewer's Image field. If there are several, the last one read wins,
        // and if there is none, shown stays null and the size check fails.
        for (Field f : viewer.getClass().getDeclaredFields()) {
            if (f.getType() == Image.class) {
                f.setAccessible(true);
                shown = (Image) f.get(viewer);
            }
        }
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void attachAPhoneFileAndSend() throws Exception {
        phoneFiles();
        startWithAccount();
        compose("File", "See the note");
        phone.command("Attachments");
        phone.waitFor("Attach file");
        phone.command("Attach file");
        phone.waitFor("c/");
        phone.select("c/");
        phone.waitFor("note.txt");
        // Highlighting focuses the entry without opening it, so the next command acts on note.txt.
        highlight("note.txt");
        phone.command("Đính kèm");
        // The attachment list names the file by its path from the root.
        phone.waitFor("c/note.txt");
        phone.command("Ok");
        phone.waitFor("Subject");
        phone.command("Preview");
        phone.waitFor("c/note.txt");
        phone.command("Send");
        phone.waitFor("Message sent successfully");
        // The sent mail is the first message in bob's INBOX in the stub store.
        String mail = read(new File(store, "bob@example.com/INBOX/1.eml"));
        assertTrue(mail, mail.contains("filename=\"note.txt\""));
        assertTrue(mail, mail.contains("aGVsbG8K"));
    }

    /** Bob's "Report" with a text attachment (its part headers given), received and opened. */
    void openReport(String partHeaders) throws Exception {
        // partHeaders goes in right before the transfer-encoding header, so each header it holds
        // must end with CRLF.
        write("user@example.com/INBOX/2.eml", "From: Bob <bob@example.com>\r\nTo: user@example.com\r\n"
                + "Subject: Report\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nThe report is attached.\r\n"
                + "--b1\r\n" + partHeaders + "Content-Transfer-Encoding: base64\r\n\r\n"
                + "cmVwb3J0IGJvZHkK\r\n--b1--\r\n");
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Report");
        phone.select("Report");
        phone.waitFor("The report is attached.");
    }

    @Test
    public void saveAnAttachmentIntoThePhonesFiles() throws Exception {
        File c = phoneFiles();
        openReport("Content-Type: text/plain; name=\"report.txt\"\r\nContent-Disposition: attachment; filename=\"report.txt\"\r\n");
        phone.command("Save attachment");
        phone.waitFor("c/");
        phone.select("c/");
        phone.waitFor("note.txt");
        // This command on a folder listing picks the open folder, c/, as the place to save.
        phone.command("Lưu tới");
        phone.waitFor("Tên File");
        // Stripping the label leaves the proposed name, which comes from the attachment's
        // filename.
        assertEquals("report.txt", phone.lines().get(0).replace("Tên File: : ", ""));
        phone.command("Ok");
        phone.waitFor("Đã chép file thành công");
        assertEquals("report body\n", read(new File(c, "report.txt")));
    }

    /** An attachment with no name saved at the roots, no name typed: there is no file to write, and the phone says so. */
    @Test
    public void saveWithNoFileNameAtTheRootsFails() throws Exception {
        phoneFiles();
        // The filename is empty and Content-Type has no name, so there is no name to propose.
        openReport("Content-Type: text/plain\r\nContent-Disposition: attachment; filename=\"\"\r\n");
        phone.command("Save attachment");
        phone.waitFor("c/");
        // No folder is entered first, so the save is made at the roots.
        phone.command("Lưu tới");
        phone.waitFor("Tên File");
        assertEquals("Tên File: : ", phone.lines().get(0));
        phone.command("Ok");
        phone.waitFor("Không thể chép file");
    }

    /** Find in the Welcome message: "Exact match" ticked once is ticked again the next time, also after a restart. */
    @Test
    public void findRemembersExactMatchAcrossARestart() throws Exception {
        startWithAccount();
        // The first run ticks Exact match and restarts the phone; the second run only opens Find
        // again for the check below.
        for (int run = 0; run < 2; run++) {
            openWelcome();
            phone.command("Find");
            phone.waitFor("Exact match");
            if (run == 0) {
                Form find = (Form) phone.current();
                // The tick is set on the event thread, where the phone handles its screen items.
                // Index 0 of the form's second item is the Exact match choice.
                phone.onEventThread(() -> ((ChoiceGroup) find.get(1)).setSelectedIndex(0, true));
                phone.command("Find first");
                phone.close();
                start();
            }
        }
        // A "> " prefix in the screen lines marks a ticked choice.
        assertTrue(phone.text(), phone.lines().contains("> Exact match"));
    }
}
