/*
 * Checks what the app does with received mail: reply and reply-all, forwarding an attachment, read
 * marks, deleting, folders, per-account list settings, picture attachments, two accounts at once,
 * search, and a wrong password. Tests add extra messages to the server's store with write(...)
 * before starting the app. They then receive through the Receive screen and check the .eml and
 * .seen files written back. searchSkipsAnAccountsErrorRecord points the app at a handler on the
 * test's web server. That handler puts an error record in front of the real server's reply.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Receive rules of build 1.9: reply, forward, read marks, deletion, folders, list settings, several accounts, errors. */
public class MailRulesTest extends PhoneTest {

	@Test
	public void replyQuotesTheOriginal() throws Exception {
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Welcome");
		command("Reply", "Re: Welcome");
		command("Text", "TextBox Text");
		phone.set("Text", "Thanks");
		command("Preview", "(Ann) ann@example.com");
		command("Send", "Message sent successfully");
		String sent = read(new File(store, USER + "/Sent/1.eml"));
		// The reply puts Re: before the subject and quotes each original body line with "> ".
		assertTrue(sent, sent.contains("Subject: Re: Welcome") && sent.contains("> Hello from the store."));
	}

	@Test
	public void replyAllCopiesTheOtherRecipients() throws Exception {
		// The message goes to USER and one more address and copies a third. Reply-all must send to
		// the sender and copy the others while leaving USER out.
		write(USER + "/INBOX/2.eml", "From: Ann <ann@example.com>\nTo: " + USER + ", dan@example.com\nCc: Carl <carl@example.com>\n"
				+ "Subject: Team\nDate: Fri, 2 Jan 2026 10:00:00 +0000\n\nAll hands.\n");
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Team");
		// Highlights the first message row so that Reply All acts on that message.
		highlight(phone.lines().get(0));
		command("Reply All", "Re: Team");
		command("Text", "TextBox Text");
		phone.set("Text", "Noted");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		String sent = read(new File(store, USER + "/Sent/1.eml"));
		// The negative checks make sure USER appears neither at the start of the Cc list nor as a
		// later entry in a list.
		assertTrue(sent, sent.contains("To: \"Ann\" <ann@example.com>\nCc: ") && sent.contains("\"Carl\" <carl@example.com>")
				&& sent.contains("dan@example.com") && !sent.contains("Cc: " + USER) && !sent.contains(", " + USER));
	}

	@Test
	public void forwardKeepsTheAttachment() throws Exception {
		writeMessageWithFile();
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "With file");
		highlight(phone.lines().get(0));
		// Forward prefixes the subject with FWD: and keeps the original attachment, so the
		// recipient gets both the body and notes.txt.
		command("Forward", "FWD: With file");
		addRecipient("bob@example.com");
		command("Ok", "TextBox Subject");
		command("Text", "TextBox Text");
		phone.set("Text", "FYI");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		String got = read(new File(store, "bob@example.com/INBOX/1.eml"));
		assertTrue(got, got.contains("See the file.") && got.contains("filename=\"notes.txt\"") && got.contains("aGVsbG8gZmlsZQ=="));
	}

	@Test
	public void messagesAreMarkedReadAndUnread() throws Exception {
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Welcome");
		File seen = new File(store, USER + "/INBOX/.seen");
		command("Mark as read", "List Mark as read");
		// Mark as read opens a checklist of the listed messages, and Done applies it.
		command("Done", "List INBOX");
		// Polls for up to 5000 ms for the .seen file the server writes.
		phone.waitUntil(d -> seen.isFile(), 5000);
		assertEquals("1", read(seen).trim());
		command("Mark as unread", "List Mark as unread");
		command("Done", "List INBOX");
		// An unread folder may show as an emptied .seen or as no file at all, so either one
		// passes.
		phone.waitUntil(d -> seen.length() == 0 || !seen.exists(), 5000);
	}

	@Test
	public void wrongPasswordIsReportedAndMendedInTheAccount() throws Exception {
		// This makes the password set by account() wrong for the server, so the first receive must
		// fail with the error below.
		write(USER + "/.password", "right");
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Wrong password for 'user@example.com'");
		// After the error the app reports no more messages and goes back to the Receive list
		// instead of opening the INBOX.
		command("Ok", "No more messages");
		command("Ok", "List Receive");
		command("Back", "Main Menu");
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		phone.set("Email password: ", "right");
		command("Save", "Main Menu");
		select("Receive", USER);
		command("Next", "Welcome");
		assertEquals("INBOX", phone.title());
	}

	@Test
	public void accountSettingsShapeTheMessageList() throws Exception {
		// Adds messages 2 to 7, each with its number in the sender, subject and body, and each
		// dated later than the one before. With message 1 the INBOX then holds seven.
		for (int n = 2; n <= 7; n++) {
			write(USER + "/INBOX/" + n + ".eml", "From: P" + n + " <p" + n + "@example.com>\nTo: " + USER + "\nSubject: Note " + n
					+ "\nDate: Fri, 2 Jan 2026 10:0" + n + ":00 +0000\n\nBody of note " + n + " here.\n");
		}
		mainMenu();
		account();
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		command("Advanced", "Messages per display");
		// Five rows per page, 12 preview characters of the body, and only the From and Subject
		// headers, with the names separated by |.
		phone.set("Messages per display: ", "5");
		phone.set("Number of preview characters of message body: ", "12");
		phone.set("Display message headers: ", "From|Subject");
		command("Ok", "Edit Account");
		command("Save", "Main Menu");
		select("Receive", USER);
		command("Next", "Note 7");
		List<String> rows = phone.lines();
		// Seven messages at five per page put messages 7 down to 3 on the first page. Next then
		// shows the remaining two, message 2 and message 1 (Welcome).
		assertEquals(phone.text(), 5, rows.size());
		// The row shows the subject and exactly the 12 characters of "Body of note", but no Date,
		// since the header setting leaves it out.
		assertTrue(rows.get(0), rows.get(0).contains("Note 7") && rows.get(0).contains("Body of note") && !rows.get(0).contains("2026"));
		assertTrue(rows.get(4), rows.get(4).contains("Note 3"));
		command("Next", "Welcome");
		assertEquals(2, phone.lines().size());
	}

	@Test
	public void folderRowOpensTheFolder() throws Exception {
		write(USER + "/Sent/1.eml", "From: " + USER + "\nTo: bob@example.com\nSubject: Out\nDate: Fri, 2 Jan 2026 10:00:00 +0000\n\nGone out.\n");
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Welcome");
		// The list also has a row for each other folder with its message count in parentheses;
		// selecting the row opens that folder.
		select("Sent (1)", "List Sent");
		select("Out", "Gone out.");
		// Back goes up one level at a time: from the message to the Sent list, then to the INBOX.
		command("Back", "List Sent");
		command("Back", "List INBOX");
	}

	@Test
	public void pictureAttachmentOpensFullsize() throws Exception {
		// An all-black 300x300 PNG, base64-encoded into a MIME attachment; the test only checks
		// that it opens as a Canvas.
		BufferedImage picture = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		write(USER + "/INBOX/2.eml", "From: Ann <ann@example.com>\nTo: " + USER + "\nSubject: Photo\n"
				+ "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n--b\nContent-Type: text/plain\n\nA photo.\n"
				+ "--b\nContent-Type: image/png; name=\"pic.png\"\nContent-Disposition: attachment; filename=\"pic.png\"\n"
				+ "Content-Transfer-Encoding: base64\n\n" + Base64.getMimeEncoder().encodeToString(png.toByteArray()) + "\n--b--\n");
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Photo");
		select("Photo", "pic.png");
		phone.command("Fullsize");
		// Waits for up to 30 s for the viewer's Canvas.
		phone.waitUntil(d -> d instanceof Canvas, 30000);
		// Back leaves the viewer and returns to the message, whose body text shows again.
		command("Back", "A photo.");
	}

	@Test
	public void twoAccountsReceiveTogetherAndReplyGoesFromTheRightOne() throws Exception {
		write("bob@example.com/INBOX/1.eml", "From: Ann <ann@example.com>\nTo: bob@example.com\nSubject: For Bob\n"
				+ "Date: Fri, 2 Jan 2026 10:00:00 +0000\n\nHi Bob.\n");
		mainMenu();
		account();
		select("Accounts", "List Accounts");
		command("New Account", "Email address");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "example.com?");
		command("Yes", "successfully loaded");
		command("Ok", "Email password");
		phone.set("Email password: ", "pw");
		command("Save", "Main Menu");
		select("Receive", "bob@example.com");
		// Selecting the second account marks it with "> ", so that both accounts are received
		// together.
		select("bob@example.com", "> bob@example.com");
		command("Next", "For Bob");
		// Rows from several accounts are headed by their account address in square brackets.
		assertTrue(phone.text(), phone.text().contains("[user@example.com]\nWelcome") && phone.text().contains("[bob@example.com]\nFor Bob"));
		// Row index 1 is the second account's message.
		highlight(phone.lines().get(1));
		command("Reply", "Re: For Bob");
		command("From", "List From");
		// The From list already marks the account the message came to, so the reply goes out from
		// that account.
		assertTrue(phone.text(), phone.lines().contains("> bob@example.com"));
		command("Ok", "TextBox Subject");
		command("Preview", "Missing message 'Text'");
		command("Ok", "TextBox");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		assertTrue(read(new File(store, "bob@example.com/Sent/1.eml")).contains("From: bob@example.com"));
		// USER's account sent nothing, so its Sent folder was never created.
		assertTrue(!new File(store, USER + "/Sent").exists());
	}

	@Test
	public void searchFindsByBodyAndDeletesFromTheResults() throws Exception {
		write(USER + "/INBOX/2.eml", "From: Ann <ann@example.com>\nTo: " + USER + "\nSubject: Team\n"
				+ "Date: Fri, 2 Jan 2026 10:00:00 +0000\n\nAll hands.\n");
		mainMenu();
		account();
		select("Search", "Search for");
		phone.set("Search for: ", "hands");
		phone.set("Search in: ", "Msg body");
		command("Next", "Search Results");
		// Searching the message bodies for the word finds only message 2, since message 1's body
		// lacks it.
		assertEquals(phone.text(), 1, phone.lines().size());
		assertTrue(phone.lines().get(0).contains("Team"));
		command("Delete", "List Delete");
		command("Done", "Are you sure");
		command("Yes", "Main Menu");
		assertTrue(!new File(store, USER + "/INBOX/2.eml").exists() && new File(store, USER + "/INBOX/1.eml").exists());
	}

	@Test
	public void searchSkipsAnAccountsErrorRecord() throws Exception {
		write(USER + "/INBOX/2.eml", "From: Ann <ann@example.com>\nTo: " + USER + "\nSubject: Team\n"
				+ "Date: Fri, 2 Jan 2026 10:00:00 +0000\n\nAll hands.\n");
		mainMenu();
		account();
		select("Search", "Search for");
		phone.set("Search for: ", "hands");
		phone.set("Search in: ", "Msg body");
		// The handler writes int -1, int 0 and a UTF string with DataOutputStream. It then appends
		// the real server's reply, fetched by standIn(ex), and the search must skip the extra
		// record.
		serverIs(ex -> {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(reply);
			out.writeInt(-1);
			out.writeInt(0);
			out.writeUTF("Wrong password for");
			out.write(standIn(ex));
			ex.sendResponseHeaders(200, reply.size());
			ex.getResponseBody().write(reply.toByteArray());
			ex.close();
		});
		command("Next", "Search Results");
		assertEquals(phone.text(), 1, phone.lines().size());
		// The error record adds no result row.
		assertTrue(phone.lines().get(0).contains("Team"));
	}

	@Test
	public void attachmentOfAFoundMessageIsShown() throws Exception {
		writeMessageWithFile();
		mainMenu();
		account();
		select("Search", "Search for");
		phone.set("Search for: ", "file");
		phone.set("Search in: ", "Msg body");
		command("Next", "Search Results");
		select("With file", "notes.txt");
		// Select on the attachment shows its decoded text.
		command("Select", "hello file");
	}

	@Test
	public void deletingMessagesAsksFirst() throws Exception {
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Welcome");
		command("Delete", "List Delete");
		// Delete opens a checklist, and Done asks before anything is deleted.
		command("Done", "Are you sure you want to delete all selected messages?");
		command("No", "List INBOX");
		assertTrue(new File(store, USER + "/INBOX/1.eml").isFile());
		command("Delete", "List Delete");
		command("Done", "Are you sure");
		command("Yes", "Main Menu");
		// The only INBOX message was in the checklist, so Yes empties the folder while leaving the
		// folder itself in place.
		assertTrue(new File(store, USER + "/INBOX").list().length == 0);
	}
}
