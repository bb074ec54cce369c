package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.weldatec.stub.server.Server;

/** The rules, branches and error paths the jobs rest on: checks, confirmations, settings, folders, pages, cookies and logins. */
public class RulesTest extends PhoneTest {

	@Test
	public void sendingNeedsAnAccount() throws Exception {
		mainMenu();
		select("Send", "No accounts configured");
		command("Ok", "Main Menu");
	}

	@Test
	public void composeWarnsOnceAboutEmptySubjectAndTextAndNeedsARecipient() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		command("Preview", "'Subject' is empty.");
		command("Ok", "TextBox Subject");
		command("Preview", "Missing message 'Text'");
		command("Ok", "TextBox Text");
		command("Preview", "No message recipients have been selected.");
		command("Ok", "TextBox Text");
		command("To", "New Contact");
		command("New Contact", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "> bob@example.com");
		command("Ok", "TextBox Text");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		assertTrue(new File(store, "bob@example.com/INBOX/1.eml").isFile());
	}

	@Test
	public void abortingAMailAsksFirstAndOffersToKeepADraft() throws Exception {
		mainMenu();
		account();
		select("Send", "Subject");
		phone.set("Subject", "Later");
		command("Cancel", "Are you sure you want to abort sending this message?");
		command("No", "Later");
		assertEquals("Subject", phone.title());
		command("Cancel", "Are you sure");
		command("Yes", "Would you like to save this draft message?");
		command("Yes", "Main Menu");
		select("Drafts", "List Drafts");
		assertEquals(Arrays.asList("Later"), phone.lines());
	}

	@Test
	public void unknownDomainIsSetUpByHand() throws Exception {
		mainMenu();
		select("Accounts", "New Account");
		phone.set("Email address: ", "joe@nowhere.test");
		command("Save", "nowhere.test?");
		command("Yes", "No email server settings found.");
		command("Ok", "Email password");
		phone.set("Email password: ", "x");
		command("Save", "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.");
		command("Ok", "Advanced Settings");
		command("POP/IMAP", "POP Server");
		phone.set("POP Server", "127.0.0.1");
		phone.set("POP Port: ", "110");
		command("Ok", "Advanced Settings");
		command("SMTP", "SMTP Server");
		phone.set("SMTP Server", "127.0.0.1");
		phone.set("SMTP Port: ", "25");
		command("Ok", "Advanced Settings");
		command("Ok", "Email password");
		command("Save", "Main Menu");
		select("Accounts", "Edit");
		assertEquals(Arrays.asList("joe@nowhere.test"), phone.lines());
	}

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
		assertTrue(sent, sent.contains("Subject: Re: Welcome") && sent.contains("> Hello from the store."));
	}

	@Test
	public void forwardKeepsTheAttachment() throws Exception {
		write(USER + "/INBOX/2.eml", "From: Ann <ann@example.com>\nTo: " + USER + "\nSubject: With file\n"
				+ "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n--b\nContent-Type: text/plain\n\n"
				+ "See the file.\n--b\nContent-Type: text/plain; name=\"notes.txt\"\n"
				+ "Content-Disposition: attachment; filename=\"notes.txt\"\nContent-Transfer-Encoding: base64\n\n"
				+ "aGVsbG8gZmlsZQ==\n--b--\n");
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "With file");
		highlight(phone.lines().get(0));
		command("Forward", "FWD: With file");
		command("To", "New Contact");
		command("New Contact", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "> bob@example.com");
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
		command("Done", "List INBOX");
		phone.waitUntil(d -> seen.isFile(), 5000);
		assertEquals("1", read(seen).trim());
		command("Mark as unread", "List Mark as unread");
		command("Done", "List INBOX");
		phone.waitUntil(d -> seen.length() == 0 || !seen.exists(), 5000);
	}

	@Test
	public void wrongPasswordIsReportedAndMendedInTheAccount() throws Exception {
		write(USER + "/.password", "right");
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Wrong password for 'user@example.com'");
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
		for (int n = 2; n <= 7; n++) {
			write(USER + "/INBOX/" + n + ".eml", "From: P" + n + " <p" + n + "@example.com>\nTo: " + USER + "\nSubject: Note " + n
					+ "\nDate: Fri, 2 Jan 2026 10:0" + n + ":00 +0000\n\nBody of note " + n + " here.\n");
		}
		mainMenu();
		account();
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		command("Advanced", "Messages per display");
		phone.set("Messages per display: ", "5");
		phone.set("Number of preview characters of message body: ", "12");
		phone.set("Display message headers: ", "From|Subject");
		command("Ok", "Edit Account");
		command("Save", "Main Menu");
		select("Receive", USER);
		command("Next", "Note 7");
		List<String> rows = phone.lines();
		assertEquals(phone.text(), 5, rows.size());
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
		select("Sent (1)", "List Sent");
		select("Out", "Gone out.");
		command("Back", "List Sent");
		command("Back", "List INBOX");
	}

	@Test
	public void pictureAttachmentOpensFullsize() throws Exception {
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
		phone.waitUntil(d -> d instanceof Canvas, 30000);
		command("Back", "A photo.");
	}

	@Test
	public void displayNameSignatureAndCopiesGoOutWithTheMail() throws Exception {
		new File(store, "carl@example.com/INBOX").mkdirs();
		mainMenu();
		account();
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		command("Advanced", "Display name");
		phone.set("Display name: ", "User One");
		phone.set("Signature: ", "Sent from my phone");
		command("Ok", "Edit Account");
		command("Save", "Main Menu");
		select("Send", "TextBox Subject");
		phone.set("Subject", "Copies");
		command("To", "New Contact");
		command("New Contact", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "> bob@example.com");
		command("Ok", "TextBox Subject");
		command("Bcc", "New Contact");
		command("New Contact", "Display name");
		phone.set("Email address: ", "carl@example.com");
		command("Save", "> carl@example.com");
		command("Ok", "TextBox Subject");
		command("Text", "TextBox Text");
		phone.set("Text", "Hello");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		String sent = read(new File(store, USER + "/Sent/1.eml"));
		assertTrue(sent, sent.contains("From: \"User One\" <" + USER + ">") && sent.contains("Hello\n-- \nSent from my phone"));
		assertTrue(new File(store, "bob@example.com/INBOX/1.eml").isFile());
		assertTrue(new File(store, "carl@example.com/INBOX/1.eml").isFile());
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
		select("bob@example.com", "> bob@example.com");
		command("Next", "For Bob");
		assertTrue(phone.text(), phone.text().contains("[user@example.com]\nWelcome") && phone.text().contains("[bob@example.com]\nFor Bob"));
		highlight(phone.lines().get(1));
		command("Reply", "Re: For Bob");
		command("From", "List From");
		assertTrue(phone.text(), phone.lines().contains("> bob@example.com"));
		command("Ok", "TextBox Subject");
		command("Preview", "Missing message 'Text'");
		command("Ok", "TextBox");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		assertTrue(read(new File(store, "bob@example.com/Sent/1.eml")).contains("From: bob@example.com"));
		assertTrue(!new File(store, USER + "/Sent").exists());
	}

	@Test
	public void deletingMessagesAsksFirst() throws Exception {
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Welcome");
		command("Delete", "List Delete");
		command("Done", "Are you sure you want to delete all selected messages?");
		command("No", "List INBOX");
		assertTrue(new File(store, USER + "/INBOX/1.eml").isFile());
		command("Delete", "List Delete");
		command("Done", "Are you sure");
		command("Yes", "Main Menu");
		assertTrue(new File(store, USER + "/INBOX").list().length == 0);
	}

	@Test
	public void draftIsSavedThenSentFromDrafts() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		phone.set("Subject", "Kept");
		command("To", "New Contact");
		command("New Contact", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "> bob@example.com");
		command("Ok", "TextBox Subject");
		command("Text", "TextBox Text");
		phone.set("Text", "Body");
		command("Save & Exit", "Main Menu");
		select("Drafts", "List Drafts");
		assertEquals(Arrays.asList("Kept"), phone.lines());
		command("Send", "Form Preview");
		command("Send", "Message sent successfully");
		assertTrue(read(new File(store, "bob@example.com/INBOX/1.eml")).contains("Subject: Kept"));
		command("Ok", "Main Menu");
		select("Drafts", "List Drafts");
		assertEquals(Arrays.asList(), phone.lines());
	}

	@Test
	public void draftIsDeletedOnlyAfterAsking() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		phone.set("Subject", "Old");
		command("Save & Exit", "Main Menu");
		select("Drafts", "List Drafts");
		command("Delete", "Are you sure you want to delete the draft: 'Old'");
		command("No", "List Drafts");
		assertEquals(Arrays.asList("Old"), phone.lines());
		command("Delete", "Are you sure");
		command("Yes", "List Drafts");
		phone.waitUntil(d -> phone.lines().isEmpty(), 5000);
	}

	@Test
	public void bookmarkIsAddedOpenedAndDeletedAfterAsking() throws Exception {
		String home = serve("/", "<html><head><title>Home</title></head><body>Welcome home</body></html>");
		mainMenu();
		goTo(home, "Welcome home");
		command("Add bookmark", "New Bookmark");
		assertTrue(phone.lines().contains("URL: : " + home));
		command("Save", "Welcome home");
		command("Back", "Main Menu");
		select("Bookmarks", "List Bookmarks");
		select("Home", "Welcome home");
		command("Back", "Main Menu");
		select("Bookmarks", "List Bookmarks");
		highlight("Home");
		command("Delete", "Confirm");
		command("No", "List Bookmarks");
		assertTrue(phone.text(), phone.text().contains("Home\n"));
		command("Delete", "Confirm");
		command("Yes", "List Bookmarks");
		phone.waitUntil(d -> !phone.text().contains("Home"), 5000);
	}

	@Test
	public void webFormIsPosted() throws Exception {
		serve("/find", ex -> {
			String body = new java.util.Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			page(ex, "<html><head><title>Found</title></head><body>" + ex.getRequestMethod() + " " + body + "</body></html>");
		});
		String form = serve("/", "<html><head><title>Find</title></head><body><form action=\"/find\" method=\"post\">"
				+ "<input type=\"text\" name=\"q\"><input type=\"submit\" value=\"Find\"></form></body></html>");
		mainMenu();
		goTo(form, "Find");
		fill("pico mail");
		click("Find");
		shows("POST q=pico+mail");
		assertEquals("Found", phone.title());
	}

	@Test
	public void statisticsCountTrafficAndReset() throws Exception {
		mainMenu();
		account();
		select("Statistics", "Data transferred");
		assertTrue(phone.text(), !phone.text().contains("Data transferred: 0 bytes"));
		command("Reset", "Since ");
		assertTrue(phone.text(), phone.text().contains("Data transferred: 0 bytes") && !phone.text().contains("This month: 0 bytes"));
		command("Ok", "Main Menu");
	}

	@Test
	public void unreachableServerIsReportedAndAskedAgain() throws Exception {
		Server.stop();
		mainMenu();
		select("Accounts", "New Account");
		phone.set("Email address: ", USER);
		command("Save", "example.com?");
		command("Yes", "Connection refused");
		command("Ok", "example.com?");
		Server.start(port, store);
		command("Yes", "Local store.");
	}

	@Test
	public void contactNeedsAnAddressAndIsDeletedOnlyAfterAsking() throws Exception {
		mainMenu();
		select("Contacts", "Form New Contact");
		phone.set("Display name: ", "Bob");
		command("Save", "An email address is required.");
		command("Ok", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "Main Menu");
		select("Contacts", "List Contacts");
		assertEquals(Arrays.asList("(Bob) bob@example.com"), phone.lines());
		command("Delete", "Are you sure you want to delete '(Bob) bob@example.com'?");
		command("No", "List Contacts");
		assertEquals(1, phone.lines().size());
		command("Delete", "Are you sure");
		command("Yes", "Main Menu");
		select("Contacts", "Form New Contact");
	}

	@Test
	public void accountPasswordAndSettingsHoldAfterARestart() throws Exception {
		File folder = tmp.newFolder("kept");
		start(folder);
		account();
		select("Settings", "PicoMail password");
		phone.set("PicoMail password: ", "1234");
		command("Advanced", "Browsing options");
		phone.set("Browsing options: ", "Identify as firefox");
		command("Ok", "Form Settings");
		command("Ok", "Main Menu");
		phone.close();
		start(folder);
		phone.waitFor("PicoMail Locked");
		phone.set("PicoMail password: ", "0000");
		phone.command("Ok");
		assertEquals(Arrays.asList("PicoMail password: : "), phone.lines());
		phone.set("PicoMail password: ", "1234");
		command("Ok", "Main Menu");
		select("Settings", "PicoMail password");
		command("Advanced", "Browsing options");
		assertTrue(phone.text(), phone.lines().contains("Browsing options: : > Identify as firefox | Cookies enabled | Enable 'top','bottom' controls"));
		command("Cancel", "Form Settings");
		command("Cancel", "Main Menu");
		select("Receive", USER);
		command("Next", "Welcome");
	}

	@Test
	public void cookiesAreListedShownAndDeleted() throws Exception {
		String page = serve("/", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			page(ex, "<html><head><title>Cookie</title></head><body>Cookie set</body></html>");
		});
		mainMenu();
		goTo(page, "Cookie set");
		command("Back", "Main Menu");
		select("Settings", "PicoMail password");
		command("Advanced", "Cookies;");
		command("Cookies", "Cookie domains");
		assertEquals(Arrays.asList("127.0.0.1"), phone.lines());
		select("127.0.0.1", "Cookie names for: 127.0.0.1");
		assertEquals(Arrays.asList("sid"), phone.lines());
		select("sid", "42");
		command("Delete", "Cookie was successfully deleted");
		command("Ok", "Cookies;");
		command("Cookies", "No cookies found");
	}

	@Test
	public void basicAuthLoginOpensTheSiteAndIsListed() throws Exception {
		String page = serve("/", ex -> {
			if (!"Basic YW5uOnB3".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Vault\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			page(ex, "<html><head><title>Vault</title></head><body>Inside the vault</body></html>");
		});
		mainMenu();
		goTo(page, "The site asks for a login for \"Vault\".");
		fill("ann", "pw");
		click("Login");
		shows("Inside the vault");
		command("Back", "Login required");
		command("Back", "Main Menu");
		select("Settings", "PicoMail password");
		command("Advanced", "Basic Auth;");
		command("Basic Auth", "Vault");
		select("Vault", "ann");
	}

	private static void page(HttpExchange ex, String html) throws java.io.IOException {
		byte[] b = html.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
