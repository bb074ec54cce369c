/*
 * Walks the app's main jobs from its main menu: first start, account setup through
 * auto-configuration, reading the mail that PhoneTest puts in the store, sending a mail, and
 * following a web link. Each test starts the app with mainMenu(). The mail tests then add the USER
 * account with account() and check the .eml and .seen files that the local server writes under
 * store.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Build 1.9's jobs, each worked from the main menu against the server stand-in. */
public class JobsTest extends PhoneTest {

	@Test
	public void newUserReachesTheMainMenu() throws Exception {
		mainMenu();
		assertEquals("Main Menu", phone.title());
		assertTrue(phone.lines().containsAll(Arrays.asList("Receive", "Send", "Goto URL", "Accounts", "My Files")));
	}

	@Test
	public void accountIsSetUpByAutoConfiguration() throws Exception {
		mainMenu();
		select("Accounts", "New Account");
		phone.set("Email address: ", USER);
		// Saving an address at the configured domain makes the app ask whether to use the settings
		// found for it; the note line from autoconfig.properties follows.
		command("Save", "example.com?");
		command("Yes", "Local store.");
		command("Ok", "Email password");
		command("Advanced", "Advanced Settings");
		command("POP/IMAP", "IMAP Server");
		// The server and port shown here come from the autoconfig.properties that
		// PhoneTest.startServer writes.
		assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("IMAP Server: 127.0.0.1", "IMAP Port: : 143")));
		command("Ok", "Advanced Settings");
		command("Ok", "Email password");
		phone.set("Email password: ", "secret");
		command("Save", "Main Menu");
		select("Accounts", "Edit");
		// The account list under Edit shows the one saved account by its address.
		assertEquals(Arrays.asList(USER), phone.lines());
	}

	@Test
	public void mailIsReceivedAndOpened() throws Exception {
		mainMenu();
		account();
		select("Receive", USER);
		command("Next", "Welcome");
		assertEquals("INBOX", phone.title());
		select("Welcome", "Hello from the store.");
		assertTrue(phone.lines().contains("From: Ann <ann@example.com>"));
		// Opening the message records its number, 1, in the folder's .seen file.
		assertEquals("1", read(new File(store, USER + "/INBOX/.seen")).trim());
	}

	@Test
	public void mailIsSent() throws Exception {
		mainMenu();
		account();
		select("Send", "Subject");
		phone.set("Subject", "Hello Bob");
		command("To", "New Contact");
		command("New Contact", "Display name");
		phone.set("Display name: ", "Bob");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "(Bob) bob@example.com");
		command("Ok", "Hello Bob");
		command("Text", "TextBox Text");
		phone.set("Text", "Hi Bob, see you.");
		command("Preview", "(Bob) bob@example.com");
		command("Send", "Message sent successfully");
		String sent = read(new File(store, USER + "/Sent/1.eml"));
		assertTrue(sent, sent.contains("Subject: Hello Bob") && sent.contains("Hi Bob, see you."));
		// The Sent copy and the recipient's INBOX copy must match once read() has turned CRLF into
		// \n.
		assertEquals(sent, read(new File(store, "bob@example.com/INBOX/1.eml")));
	}

	@Test
	public void webPageIsFetchedAndLinkFollowed() throws Exception {
		serve("/next", "<html><head><title>Next</title></head><body>The second page</body></html>");
		String home = serve("/", "<html><head><title>Home</title></head><body><p>Welcome home</p><a href=\"/next\">Next page</a></body></html>");
		mainMenu();
		goTo(home, "Welcome home");
		assertEquals("Home", phone.title());
		click("Next page");
		shows("The second page");
		assertEquals("Next", phone.title());
	}
}
