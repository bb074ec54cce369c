package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Ignore;
import org.junit.Test;

/** The rules, branches and error paths the jobs rest on, each where a fault was found or could hide. */
public class RulesTest extends PhoneJob {

    // ---- accounts ----

    @Test
    public void withoutADescriptorTheServerIsStillReached() throws Exception {
        jarSize = null;
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Welcome");
    }

    /** New Account -> auto-configuration -> Advanced -> POP/IMAP: IMAP is picked; POP swaps server, port and folder fields. */
    @Test
    public void incomingProtocolChoiceShowsItsAutoConfiguredServer() throws Exception {
        start();
        phone.select("Accounts");
        phone.waitFor("New Account");
        phone.set("Email address: ", "user@example.com");
        phone.command("Save");
        phone.waitFor("Email Configuration");
        phone.command("Yes");
        phone.waitFor("successfully loaded");
        phone.command("Ok");
        phone.waitFor("Email password");
        phone.command("Advanced");
        phone.waitFor("Advanced Settings");
        phone.command("POP/IMAP");
        phone.waitFor("POP/IMAP Settings");
        assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("IMAP Server: 127.0.0.1", "IMAP Port: : 143",
                "Start IMAP folder: : ")));
        phone.set("Incoming protocol: ", "POP");
        assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("POP Server: 127.0.0.1", "POP Port: 110")));
        assertFalse(phone.text(), phone.text().contains("IMAP folder"));
    }

    @Ignore("fault reported to H2: TextField.setString(null) for a saved account's unknown server (PicoMail.itemStateChanged)")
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
        assertTrue(phone.text(), phone.lines().contains("POP Server: "));
    }

    // ---- receive and send ----

    @Test
    public void wrongPasswordIsReportedAndLeadsBackToTheMainMenu() throws Exception {
        write("user@example.com/.password", "other");
        startWithAccount();
        phone.select("Receive");
        phone.waitFor("Wrong password for 'user@example.com'");
        phone.command("Ok");
        phone.waitFor("No more messages");
        phone.command("Ok");
        phone.waitFor("Privacy");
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
        assertFalse(new File(store, "user@example.com/Sent").exists());
    }

    // ---- phone jobs ----

    @Ignore("fault reported to H3/H2: Ok on the import summary (alert -89) returns to the progress form")
    @Test
    public void okOnTheImportSummaryShowsTheContacts() throws Exception {
        java.nio.file.Files.write(contacts.toPath(), "Ann Lee;ann@example.com;+15550001\n".getBytes("UTF-8"));
        start();
        phone.select("Contacts");
        phone.waitFor("Import contacts from phone contact list into PicoMail?");
        phone.command("Yes");
        phone.waitFor("Added: 1 contacts");
        phone.command("Ok");
        phone.waitFor("(Ann Lee)ann@example.com,+15550001");
        assertEquals("Contacts", phone.title());
    }

    @Ignore("fault reported to H11: SnapshotTask returns to the message form without showing the photo")
    @Test
    public void snappedPhotoIsShownOnTheMessageForm() throws Exception {
        java.nio.file.Files.write(contacts.toPath(), "Ann Lee;ann@example.com;+15550001\n".getBytes("UTF-8"));
        start();
        phone.select("Contacts");
        phone.waitFor("Import contacts");
        phone.command("Yes");
        phone.waitFor("Added: 1 contacts");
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
        assertTrue(phone.text(), ((Form) phone.current()).get(3) instanceof ImageItem);
    }
}
