/*
 * Drives a simulated phone through the mail program's account, settings and statistics screens,
 * using helpers inherited from PhoneTest. Each command call names a command and the text that
 * marks the next screen, and phone.set fills a labelled field. The static stub Server, the port
 * and store it runs on, and the tmp folder are shared test state. Some tests stop and restart that
 * server or replace its HTTP handler through serverIs, so the settings lookup fails, is cut short
 * or answers late. Tests that pass one folder to start twice close the first phone in between, so
 * the second phone reads what the first one saved.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.weldatec.stub.server.Server;

/** Account and settings rules of build 1.9: set up by hand, server errors, statistics, what a restart keeps. */
public class SettingsRulesTest extends PhoneTest {

	@Test
	public void unknownDomainIsSetUpByHand() throws Exception {
		mainMenu();
		select("Accounts", "New Account");
		phone.set("Email address: ", "joe@nowhere.test");
		command("Save", "nowhere.test?");
		// Answering Yes starts the settings lookup for the domain, and it finds nothing for
		// nowhere.test, so every server has to be typed in by hand.
		command("Yes", "No email server settings found.");
		command("Ok", "Email password");
		phone.set("Email password: ", "x");
		// Save is refused while both the incoming and the outgoing server are missing; the
		// password alone is not enough.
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
		// Ok on Advanced Settings only returns to the password form, and Save there stores the
		// account.
		command("Ok", "Email password");
		command("Save", "Main Menu");
		select("Accounts", "Edit");
		assertEquals(Arrays.asList("joe@nowhere.test"), phone.lines());
	}

	@Test
	public void unreachableServerIsReportedAndAskedAgain() throws Exception {
		// With the stub server down the lookup cannot connect, and the refusal is shown as it is.
		Server.stop();
		mainMenu();
		select("Accounts", "New Account");
		phone.set("Email address: ", USER);
		command("Save", "example.com?");
		command("Yes", "Connection refused");
		// Ok goes back to the domain question instead of past it, so the user can try again.
		command("Ok", "example.com?");
		// Restarting on the same port and store lets the second Yes succeed.
		Server.start(port, store);
		command("Yes", "Local store.");
	}

	@Test
	public void replyCutShortIsReportedNotTakenAsSettings() throws Exception {
		mainMenu();
		serverIs(ex -> {
			byte[] reply = standIn(ex);
			ex.sendResponseHeaders(200, reply.length);
			// The header promises the full length but only half is written before the exchange
			// closes. For a 100-byte reply, 50 bytes arrive.
			ex.getResponseBody().write(reply, 0, reply.length / 2);
			ex.close();
		});
		select("Accounts", "New Account");
		phone.set("Email address: ", USER);
		command("Save", "example.com?");
		command("Yes", "There was an issue communicating with the server");
	}

	@Test
	public void stoppedRequestEndsWithoutAnError() throws Exception {
		mainMenu();
		// The latch keeps the reply back until the test has pressed Stop, so the answer only
		// arrives after the request was dropped.
		CountDownLatch stopped = new CountDownLatch(1);
		serverIs(ex -> {
			try {
				// The ten-second bound stops the handler from hanging forever if the test fails
				// before countDown.
				stopped.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answers now
			}
			byte[] reply = standIn(ex);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		select("Accounts", "New Account");
		phone.set("Email address: ", USER);
		command("Save", "example.com?");
		phone.command("Yes");
		phone.waitFor("Contacting server");
		// Stop must lead back to the domain question while the server is still silent.
		command("Stop", "example.com?");
		stopped.countDown();
		// This gives the late reply a second to reach the program; the assertion then shows it
		// caused no error and no change of screen.
		Thread.sleep(1000);
		assertTrue(phone.text(), phone.text().contains("example.com?"));
	}

	@Test
	public void advancedSettingsCancelledAreDroppedAndEmptiedNumbersSaveAsZero() throws Exception {
		mainMenu();
		account();
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		command("Advanced", "Advanced Settings");
		command("SMTP", "SMTP Server");
		phone.set("SMTP Server", "mail.other.test");
		command("Ok", "Advanced Settings");
		// Cancel on Advanced Settings drops the SMTP change, even though Ok was pressed on the
		// SMTP page.
		command("Cancel", "Edit Account");
		command("Save", "Main Menu");
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		command("Advanced", "Advanced Settings");
		command("SMTP", "SMTP Server");
		assertTrue(phone.text(), phone.lines().contains("SMTP Server: 127.0.0.1"));
		command("Ok", "Advanced Settings");
		// Emptied number fields are saved as 0, as the later assertion shows.
		phone.set("Messages per display: ", "");
		phone.set("Number of preview characters of message body: ", "");
		command("Ok", "Edit Account");
		command("Save", "Main Menu");
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		command("Advanced", "Advanced Settings");
		assertTrue(phone.text(), phone.lines().containsAll(Arrays.asList("Messages per display: : 0",
				"Number of preview characters of message body: : 0")));
	}

	@Test
	public void statisticsCountTrafficAndReset() throws Exception {
		mainMenu();
		account();
		select("Statistics", "Data transferred");
		assertTrue(phone.text(), !phone.text().contains("Data transferred: 0 bytes"));
		command("Reset", "Since ");
		// Reset clears the total only, while This month keeps the traffic counted since the
		// account was set up.
		assertTrue(phone.text(), phone.text().contains("Data transferred: 0 bytes") && !phone.text().contains("This month: 0 bytes"));
		command("Ok", "Main Menu");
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
		// A PicoMail password set before the restart locks the program at start.
		phone.waitFor("PicoMail Locked");
		phone.set("PicoMail password: ", "0000");
		// A wrong password keeps the lock form up with its field emptied.
		phone.command("Ok");
		assertEquals(Arrays.asList("PicoMail password: : "), phone.lines());
		phone.set("PicoMail password: ", "1234");
		command("Ok", "Main Menu");
		select("Settings", "PicoMail password");
		command("Advanced", "Browsing options");
		assertTrue(phone.text(), phone.lines().contains("Browsing options: : > Identify as firefox | Cookies enabled | Enable 'top','bottom' controls"));
		command("Cancel", "Form Settings");
		command("Cancel", "Main Menu");
		// After unlocking, the account saved before the restart still receives mail.
		select("Receive", USER);
		command("Next", "Welcome");
	}

	@Test
	public void protocolOfASavedAccountIsSwitched() throws Exception {
		File folder = tmp.newFolder("kept");
		start(folder);
		account();
		phone.close();
		start(folder);
		select("Accounts", "Edit");
		select(USER, "Email password");
		command("Advanced", "POP/IMAP;");
		command("POP/IMAP", "IMAP Server");
		// Changing the protocol relabels the server and port fields and leaves them empty.
		phone.set("Incoming protocol: ", "POP");
		assertEquals(Arrays.asList("POP Server: ", "POP Port: "), phone.lines().subList(2, 4));
		command("Cancel", "SMTP;");
		command("SMTP", "SMTP Server");
		// The same relabelling holds on the outgoing side, where the field names carry the
		// protocol name as chosen.
		phone.set("Outgoing protocol: ", "SMTP(Secure)");
		assertEquals(Arrays.asList("SMTP(Secure) Server: ", "SMTP(Secure) Port: "), phone.lines().subList(1, 3));
	}
}
