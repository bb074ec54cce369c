/*
 * Checks single branches that the longer jobs depend on: account setup by auto-configuration and
 * by hand, login errors, empty recipients, paging, attachments, drafts, and where Ok and Back
 * lead. It also covers links, cookies, saved form data, emptied number fields, typing shortcuts,
 * contacts import and the camera form. Each test builds on PhoneJob's server, store and helpers.
 * Tests that need web pages start a JDK HttpServer on a free loopback port, often with
 * MailJobsTest.page, and stop it in finally.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** The rules, branches and error paths the jobs rest on, each where a fault was found or could hide. */
public class RulesTest extends PhoneJob {

    // ---- accounts ----

    @Test
    public void withoutADescriptorTheServerIsStillReached() throws Exception {
        // With jarSize null, start() sets no MIDlet-Jar-Size app property; reaching the inbox
        // shows the server address is still found.
        jarSize = null;
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Welcome");
    }

    /** New Account -> auto-configuration -> Advanced -> POP/IMAP: IMAP is picked; POP swaps server, port and folder fields. */
    @Test
    public void incomingProtocolChoiceShowsItsAutoConfiguredServer() throws Exception {
        start();
        // newAutoConfiguredAccount ends on the account form after the domain's settings have
        // loaded.
        newAutoConfiguredAccount();
        phone.command("Advanced");
        phone.waitFor("Advanced Settings");
        phone.command("POP/IMAP");
        phone.waitFor("POP/IMAP Settings");
        // The expected host and ports come from the domain's imap and pop lines in
        // autoconfig.properties.
        assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("IMAP Server: 127.0.0.1", "IMAP Port: : 143",
                "Start IMAP folder: : ")));
        // Changing the protocol choice must swap the fields on the same form without leaving it.
        phone.set("Incoming protocol: ", "POP");
        assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("POP Server: 127.0.0.1", "POP Port: 110")));
        assertFalse(phone.text(), phone.text().contains("IMAP folder"));
    }

    /** A domain auto-configuration does not know: the user enters IMAP and SMTP by hand, then receives and sends. */
    @Test
    public void unknownDomainIsSetUpByHand() throws Exception {
        // The new account's domain has no autoconfig lines, and the copied welcome message gives
        // its inbox something to receive.
        write("joe@nowhere.test/INBOX/1.eml", WELCOME.replace("user@example.com", "joe@nowhere.test"));
        start();
        phone.select("Accounts");
        phone.waitFor("New Account");
        phone.set("Email address: ", "joe@nowhere.test");
        phone.command("Save");
        phone.waitFor("Email Configuration");
        phone.command("Yes");
        phone.waitFor("No email server settings found.");
        phone.command("Ok");
        phone.waitFor("Email password");
        phone.command("Advanced");
        phone.waitFor("Advanced Settings");
        phone.command("POP/IMAP");
        phone.waitFor("POP/IMAP Settings");
        // The protocol is chosen before the server and port fields are filled.
        phone.set("Incoming protocol: ", "IMAP");
        phone.set("IMAP Server", "127.0.0.1");
        phone.set("IMAP Port", "143");
        phone.command("Ok");
        phone.waitFor("Advanced Settings");
        phone.command("SMTP");
        phone.waitFor("SMTP Settings");
        phone.set("SMTP Server", "127.0.0.1");
        phone.set("SMTP Port: ", "25");
        phone.command("Ok");
        phone.waitFor("Advanced Settings");
        phone.command("Ok");
        phone.waitFor("Email password");
        phone.command("Save");
        phone.waitFor("Privacy");
        phone.select("Receive");
        // Receiving the message shows the hand-entered IMAP settings reach the server.
        phone.waitFor("Welcome");
        phone.command("Back");
        phone.waitFor("Privacy");
        compose("From Joe", "Hi");
        phone.command("Preview");
        phone.waitUntil(d -> "Preview".equals(d.getTitle()), 8000);
        phone.command("Send");
        phone.waitFor("Message sent successfully");
        // The delivered mail must carry the hand-set account's address in From, so it went out
        // through the hand-entered SMTP settings.
        assertTrue(read(new File(store, "bob@example.com/INBOX/1.eml")).contains("From: joe@nowhere.test"));
    }

    @Test
    public void editedAccountSwitchesIncomingProtocol() throws Exception {
        startWithAccount();
        phone.select("Accounts");
        phone.waitFor("user@example.com");
        phone.command("Edit");
        phone.waitFor("Edit Account");
        phone.command("Advanced");
        phone.waitFor("Advanced Settings");
        phone.command("POP/IMAP");
        phone.waitFor("POP/IMAP Settings");
        phone.set("Incoming protocol: ", "POP");
        // For an account saved with IMAP, switching to POP is expected to show an empty POP Server
        // field.
        assertTrue(phone.text(), phone.lines().contains("POP Server: "));
    }

    // ---- receive and send ----

    @Test
    public void wrongPasswordIsReportedAndLeadsBackToTheMainMenu() throws Exception {
        // The store's password no longer matches the one the account saves, so the login is
        // refused.
        write("user@example.com/.password", "other");
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Wrong password for 'user@example.com'");
        phone.command("Ok");
        // After the error alert, receiving ends with the no-more-messages alert before returning
        // to the menu.
        phone.waitFor("No more messages");
        phone.command("Ok");
        phone.waitFor("Privacy");
        // No .seen file shows that nothing was marked as read after the failed login.
        assertFalse(new File(store, "user@example.com/INBOX/.seen").exists());
    }

    @Test
    public void mailWithoutRecipientIsNotSent() throws Exception {
        startWithAccount();
        phone.select("Send");
        phone.waitFor("Subject");
        phone.set("Subject", "Hello");
        phone.command("Preview");
        phone.waitFor("No message recipients have been selected.");
        phone.command("Ok");
        phone.waitFor("Subject");
        // With no recipient nothing is sent, and no Sent folder is created.
        assertFalse(new File(store, "user@example.com/Sent").exists());
    }

    @Test
    public void moreMessagesPagesOnAndBackReturnsToTheFirstPage() throws Exception {
        // Messages 2 to 12 are added with subjects "Note i" and later Date hours, so there are 12
        // in all. Newest first at 10 per page, page one runs from Note 12 to Note 3 and page two
        // holds Note 2 and Welcome.
        for (int i = 2; i <= 12; i++) {
            write("user@example.com/INBOX/" + i + ".eml", WELCOME.replace("Subject: Welcome", "Subject: Note " + i)
                    .replace("Thu, 1 Jan 2026 09", "Thu, 1 Jan 2026 " + (i + 10)));
        }
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Note 12");
        assertEquals(10, phone.lines().size());
        phone.command("More msgs");
        phone.waitFor("Welcome");
        assertEquals(2, phone.lines().size());
        assertTrue(phone.lines().get(0).startsWith("Note 2"));
        // The first Back returns to page one, not to the main menu; only the second Back reaches
        // the menu.
        phone.command("Back");
        phone.waitFor("Note 12");
        phone.command("Back");
        phone.waitFor("Privacy");
    }

    @Test
    public void removedAttachmentIsNotSent() throws Exception {
        File c = new File(tmp.getRoot(), "phone/fs/c");
        c.mkdirs();
        java.nio.file.Files.write(new File(c, "a.txt").toPath(), "first\n".getBytes("UTF-8"));
        java.nio.file.Files.write(new File(c, "b.txt").toPath(), "second\n".getBytes("UTF-8"));
        startWithAccount();
        compose("Two files", "One of them");
        phone.command("Attachments");
        for (String name : new String[] {"a.txt", "b.txt"}) {
            phone.waitFor("Attach file");
            phone.command("Attach file");
            // The file browser's root screen is recognised by its title.
            phone.waitUntil(d -> "Thư mục Gốc".equals(d.getTitle()), 8000);
            phone.select("c/");
            phone.waitFor(name);
            highlight(name);
            phone.command("Đính kèm");
            phone.waitFor("c/" + name);
        }
        // The Remove command acts on the highlighted entry, so only the other file should remain.
        highlight("c/a.txt");
        phone.command("Remove");
        assertEquals(Arrays.asList("c/b.txt"), phone.lines());
        phone.command("Ok");
        phone.waitFor("Subject");
        phone.command("Preview");
        phone.waitFor("c/b.txt");
        phone.command("Send");
        phone.waitFor("Message sent successfully");
        String mail = read(new File(store, "bob@example.com/INBOX/1.eml"));
        // The attachment is named by its file name without the c/ folder, and the removed file
        // must appear nowhere in the mail.
        assertTrue(mail, mail.contains("filename=\"b.txt\""));
        assertFalse(mail, mail.contains("a.txt"));
    }

    @Test
    public void draftSavedThenSentFromDraftsLeavesDrafts() throws Exception {
        startWithAccount();
        compose("Later", "Sent from Drafts");
        // Save & exit stores the draft and returns to the main menu.
        phone.command("Save & exit");
        phone.waitFor("Privacy");
        phone.select("Drafts");
        phone.waitFor("New draft");
        // The Drafts list shows each draft by its subject; waiting for New draft just confirms the
        // list has opened.
        assertEquals(Arrays.asList("Later"), phone.lines());
        phone.command("Send");
        phone.waitUntil(d -> "Preview".equals(d.getTitle()), 8000);
        phone.command("Send");
        phone.waitFor("Message sent successfully");
        phone.command("Ok");
        phone.waitFor("Privacy");
        phone.select("Drafts");
        phone.waitFor("New draft");
        // Sending a draft must remove it from Drafts.
        assertEquals(0, phone.lines().size());
        assertTrue(read(new File(store, "bob@example.com/INBOX/1.eml")).contains("Sent from Drafts"));
    }

    @Test
    public void okOnTheStatusAlertReturnsToTheOpenMessage() throws Exception {
        startWithAccount();
        openWelcome();
        // Ok on the status alert must return to the open message rather than to the inbox.
        phone.command("Mark as read");
        phone.waitFor("Status of message has been successfully updated");
        phone.command("Ok");
        phone.waitFor("Hello from the store.");
        assertEquals("Welcome", phone.title());
    }

    @Test
    public void okOnAttachedFilesOfAReplyReturnsToTheReply() throws Exception {
        startWithAccount();
        openWelcome();
        phone.command("Reply");
        phone.waitUntil(d -> "Subject".equals(d.getTitle()), 8000);
        phone.command("Msg body");
        phone.waitUntil(d -> "Msg Body".equals(d.getTitle()), 8000);
        phone.command("Attachments");
        phone.waitUntil(d -> "Attached files".equals(d.getTitle()), 8000);
        // Ok on the reply's attached-files screen must return to the reply's message body.
        phone.command("Ok");
        phone.waitUntil(d -> "Msg Body".equals(d.getTitle()), 8000);
    }

    /** A link the server cannot load gives its error page, Back returns; a mailto: link opens a mail to that address. */
    @Test
    public void deadLinkAndMailtoLinkOnAPage() throws Exception {
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String site = "http://127.0.0.1:" + web.getAddress().getPort();
        // The dead link points at port 1 on loopback and is expected to fail; the mailto link
        // should open a new mail.
        MailJobsTest.page(web, "/c.html", "<html><head><title>Page C</title></head><body><p>Page C.</p>"
                + "<a href=\"http://127.0.0.1:1/none.html\">Dead link</a> <a href=\"mailto:carl@example.com\">Mail Carl</a>"
                + "</body></html>");
        web.start();
        try {
            write("user@example.com/INBOX/2.eml", "From: Bob <bob@example.com>\r\nTo: user@example.com\r\n"
                    + "Subject: Links\r\nContent-Type: text/html\r\n\r\n<a href=\"" + site + "/c.html\">Page C</a>\r\n");
            startWithAccount();
            phone.select("Receive");
            phone.waitFor("Links");
            phone.select("Links");
            phone.waitFor("Page C");
            click("Page C");
            phone.waitFor("Page C.");
            click("Dead link");
            // A failed load shows an error page naming the URL, and Back from it returns to page
            // C.
            phone.waitFor("Unable to load http://127.0.0.1:1/none.html");
            phone.command("Back");
            phone.waitFor("Page C.");
            click("Mail Carl");
            phone.waitUntil(d -> "Subject".equals(d.getTitle()), 8000);
            phone.set("Subject", "Hi Carl");
            phone.command("Preview");
            // The mailto address is expected to appear as the recipient on Preview.
            phone.waitFor("carl@example.com");
        } finally {
            web.stop(0);
        }
    }

    // ---- settings ----

    /** Ok on a cookie delete's result shows the list it was deleted from, without it; once none are left, Advanced Settings. */
    @Test
    public void okOnACookieDeleteShowsTheListWithoutIt() throws Exception {
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            // The page sets two cookies for the whole path, so both are stored under the host.
            ex.getResponseHeaders().add("Set-Cookie", "lang=en; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            // A length of 0 in sendResponseHeaders means the body is sent without a fixed length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html><body>Cookies set</body></html>".getBytes("UTF-8"));
            ex.close();
        });
        web.start();
        try {
            openSite("http://127.0.0.1:" + web.getAddress().getPort() + "/");
            phone.waitFor("Cookies set");
        } finally {
            web.stop(0);
        }
        // The cookies are already stored, so the web server can be stopped before navigating. Back
        // returns to the message, and advancedSettings then continues from there.
        phone.command("Back");
        phone.waitFor("Site");
        advancedSettings();
        phone.command("Cookies");
        phone.waitFor("127.0.0.1");
        // Cookies are listed by host first; selecting the host lists its cookie names.
        phone.select("127.0.0.1");
        phone.waitFor("sid");
        highlight("sid");
        phone.command("Delete");
        phone.waitFor("Are you sure");
        phone.command("Yes");
        phone.waitFor("Cookie was successfully deleted");
        phone.command("Ok");
        // After Ok the same host's name list must appear again, now holding only the remaining
        // cookie.
        phone.waitUntil(d -> "Cookie names for: 127.0.0.1".equals(d.getTitle()), 8000);
        assertEquals(Arrays.asList("lang"), phone.lines());
        phone.command("Delete all");
        phone.waitFor("Are you sure");
        phone.command("Yes");
        phone.waitFor("Cookies were successfully deleted");
        phone.command("Ok");
        // Once no cookies are left, Ok leads to Advanced Settings instead of an empty list.
        phone.waitUntil(d -> "Advanced Settings".equals(d.getTitle()), 8000);
    }

    @Test
    public void detailsOfAFormElementEditedToEmptyAreShown() throws Exception {
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String site = "http://127.0.0.1:" + web.getAddress().getPort();
        // Submitting this form posts its one text field, which saves the form data under Saved
        // Form URLs.
        MailJobsTest.page(web, "/", "<html><body><form action=\"" + site + "/sent\" method=\"post\">"
                + "<input type=\"text\" name=\"city\" value=\"Oslo\"><input type=\"submit\" value=\"Send\"></form></body></html>");
        MailJobsTest.page(web, "/sent", "<html><body>Got it</body></html>");
        web.start();
        try {
            openSite(site + "/");
            phone.waitFor("Send");
            // The submit button is a Form item, so click fires it.
            click("Send");
            phone.waitFor("Got it");
        } finally {
            web.stop(0);
        }
        phone.command("Back");
        phone.waitFor("Send");
        phone.command("Back");
        phone.waitFor("Site");
        advancedSettings();
        phone.command("Form data");
        phone.waitUntil(d -> "Saved Form URLs".equals(d.getTitle()), 8000);
        phone.command("Open");
        phone.waitUntil(d -> "Saved Form Elements".equals(d.getTitle()), 8000);
        phone.command("Details");
        phone.waitFor("Oslo");
        phone.command("Edit");
        // Emptying the saved value tests the edge case of an empty element.
        phone.set("city: ", "");
        phone.command("Save");
        phone.waitFor("Successfully updated form element");
        phone.command("Ok");
        phone.waitUntil(d -> "Saved Form Element Details".equals(d.getTitle()), 8000);
        phone.command("Back");
        phone.waitUntil(d -> "Saved Form Elements".equals(d.getTitle()), 8000);
        phone.command("Details");
        // Details must open again after the value was emptied; the test passes once that screen
        // appears.
        phone.waitUntil(d -> "Saved Form Element Details".equals(d.getTitle()), 8000);
    }

    /** Advanced account settings with the two number fields emptied: Save keeps the other edits and the old numbers. */
    @Test
    public void emptiedNumberFieldsOfAnAccountKeepTheirValues() throws Exception {
        startWithAccount();
        phone.select("Accounts");
        phone.waitFor("user@example.com");
        phone.command("Edit");
        phone.waitFor("Edit Account");
        phone.command("Advanced");
        phone.waitFor("Advanced Settings");
        phone.set("Signature: ", "Cheers");
        // Both numeric fields are emptied while Signature gets a new value.
        phone.set("Messages per display: ", "");
        phone.set("Number of preview characters of message body: ", "");
        phone.command("Ok");
        phone.waitFor("Email password");
        phone.command("Save");
        phone.waitFor("Privacy");
        phone.select("Accounts");
        phone.waitFor("user@example.com");
        phone.command("Edit");
        phone.waitFor("Edit Account");
        phone.command("Advanced");
        phone.waitFor("Advanced Settings");
        assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("Signature: : Cheers",
                "Messages per display: : 10", "Number of preview characters of message body: : 0")));
    }

    /** A typing shortcut with an empty key (a prefix of every key) is the one Delete removes, not the first in the list. */
    @Test
    public void deletedShortcutIsTheSelectedOne() throws Exception {
        start();
        phone.select("Settings");
        phone.waitFor("PicoMail password");
        phone.command("Advanced");
        phone.waitUntil(d -> "Advanced Settings".equals(d.getTitle()), 8000);
        phone.command("Shortcuts");
        phone.waitUntil(d -> "Typing Shortcuts".equals(d.getTitle()), 8000);
        // A fresh start has three shortcuts.
        assertEquals(Arrays.asList("bts", "lu", "omw"), phone.lines());
        phone.command("New shortcut");
        phone.waitFor("Phrase");
        // Only the phrase is set and the key is left empty, so the new shortcut is listed as "" at
        // the end.
        phone.set("Phrase", "zzz");
        phone.command("Save");
        phone.waitUntil(d -> "Typing Shortcuts".equals(d.getTitle()) && phone.lines().size() == 4, 8000);
        assertEquals(Arrays.asList("bts", "lu", "omw", ""), phone.lines());
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.current();
        // The selection is set on the event thread, as a key press would set it. An empty key is a
        // prefix of "bts", so a lookup by prefix would find index 0 first rather than index 3.
        phone.onEventThread(() -> list.setSelectedIndex(3, true));
        phone.command("Delete");
        phone.waitFor("Are you sure");
        phone.command("Yes");
        // The old list object is excluded, so the wait only passes on the rebuilt Typing Shortcuts
        // list.
        phone.waitUntil(d -> d != list && "Typing Shortcuts".equals(d.getTitle()), 8000);
        assertEquals(Arrays.asList("bts", "lu", "omw"), phone.lines());
    }

    // ---- phone jobs ----

    @Test
    public void okOnTheImportSummaryShowsTheContacts() throws Exception {
        java.nio.file.Files.write(contacts.toPath(), "Ann Lee;ann@example.com;+15550001\n".getBytes("UTF-8"));
        start();
        phone.select("Contacts");
        phone.waitFor("Import contacts from phone contact list into PicoMail?");
        phone.command("Yes");
        // Ok on the import summary must lead to the contacts list, not back to the main menu.
        phone.waitFor("Added: 1 contacts");
        phone.command("Ok");
        phone.waitFor("(Ann Lee)ann@example.com,+15550001");
        assertEquals("Contacts", phone.title());
    }

    @Test
    public void snappedPhotoIsShownOnTheMessageForm() throws Exception {
        java.nio.file.Files.write(contacts.toPath(), "Ann Lee;ann@example.com;+15550001\n".getBytes("UTF-8"));
        start();
        phone.select("Contacts");
        phone.waitFor("Import contacts");
        phone.command("Yes");
        phone.waitFor("Added: 1 contacts");
        // After a restart the address book is no longer empty, so Contacts opens the list directly
        // without the import offer.
        phone.close();
        start();
        phone.select("Contacts");
        phone.waitFor("(Ann Lee)");
        phone.command("Send SMS");
        phone.waitFor("Msg:");
        phone.command("Snap photo");
        phone.waitFor("Camera: [viewfinder]");
        phone.command("Snap photo");
        phone.waitFor("Remove image");
        // After the photo is taken, the message form's item at index 3 must be an ImageItem
        // showing it.
        assertTrue(phone.text(), ((Form) phone.current()).get(3) instanceof ImageItem);
    }
}
