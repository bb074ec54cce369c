/*
 * Exercises the compose screens against the local mail server started by PhoneTest. It covers the
 * checks made before Preview, the confirmations around Cancel and Delete, drafts, contacts,
 * recipient lists and what a sent mail contains. Each test starts from mainMenu(), and those that
 * send first call account(), which sets up the USER account through auto-configuration. Delivery
 * is checked by reading the .eml files the server writes under store. These sit in one folder per
 * address with INBOX and Sent beneath it, numbered from 1.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Compose rules of build 1.9: checks before sending, confirmations, drafts, contacts and what goes out with a mail. */
public class ComposeRulesTest extends PhoneTest {

	@Test
	public void sendingNeedsAnAccount() throws Exception {
		mainMenu();
		// Without an account, Send stops at an alert instead of opening the compose form.
		select("Send", "No accounts configured");
		command("Ok", "Main Menu");
	}

	@Test
	public void composeWarnsOnceAboutEmptySubjectAndTextAndNeedsARecipient() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		// Each press of Preview shows the next problem in turn: empty Subject, then missing Text,
		// then no recipient. A warning already acknowledged with Ok is not shown again, so Preview
		// reaches the preview form once a recipient is added.
		command("Preview", "'Subject' is empty.");
		command("Ok", "TextBox Subject");
		command("Preview", "Missing message 'Text'");
		command("Ok", "TextBox Text");
		command("Preview", "No message recipients have been selected.");
		command("Ok", "TextBox Text");
		addRecipient("bob@example.com");
		command("Ok", "TextBox Text");
		command("Preview", "Form Preview");
		command("Send", "Message sent successfully");
		// The first message delivered to an empty INBOX is stored as 1.eml.
		assertTrue(new File(store, "bob@example.com/INBOX/1.eml").isFile());
	}

	@Test
	public void abortingAMailAsksFirstAndOffersToKeepADraft() throws Exception {
		mainMenu();
		account();
		select("Send", "Subject");
		phone.set("Subject", "Later");
		command("Cancel", "Are you sure you want to abort sending this message?");
		// No on the abort question returns to the same compose form with its Subject still filled
		// in.
		command("No", "Later");
		assertEquals("Subject", phone.title());
		command("Cancel", "Are you sure");
		command("Yes", "Would you like to save this draft message?");
		// Saving the draft returns to the main menu, and the draft is then listed by its subject.
		command("Yes", "Main Menu");
		select("Drafts", "List Drafts");
		assertEquals(Arrays.asList("Later"), phone.lines());
	}

	@Test
	public void draftIsSavedThenSentFromDrafts() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		phone.set("Subject", "Kept");
		addRecipient("bob@example.com");
		command("Ok", "TextBox Subject");
		command("Text", "TextBox Text");
		phone.set("Text", "Body");
		command("Save & Exit", "Main Menu");
		select("Drafts", "List Drafts");
		assertEquals(Arrays.asList("Kept"), phone.lines());
		// Send from the draft list opens the preview of that draft.
		command("Send", "Form Preview");
		command("Send", "Message sent successfully");
		assertTrue(read(new File(store, "bob@example.com/INBOX/1.eml")).contains("Subject: Kept"));
		command("Ok", "Main Menu");
		select("Drafts", "List Drafts");
		// A draft that has been sent is removed, so the list is empty afterwards.
		assertEquals(Arrays.asList(), phone.lines());
	}

	@Test
	public void draftThatCannotBeStoredIsReported() throws Exception {
		mainMenu();
		account();
		// A directory created where the record store file d.rs would go keeps that store from
		// being written, so Save & Exit must report the failure.
		new File(phone.recordStores(), "d.rs").mkdirs();
		select("Send", "TextBox Subject");
		phone.set("Subject", "Lost");
		command("Save & Exit", "Failed to save this draft");
	}

	@Test
	public void cancelledRecipientListKeepsTheSelectionItWasOpenedWith() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		addRecipient("ann@example.com");
		command("New Contact", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "> bob@example.com");
		command("New Contact", "Display name");
		phone.set("Email address: ", "carl@example.com");
		command("Save", "> carl@example.com");
		// Unselect All drops the "> " mark from every row, so the first address now appears
		// unmarked on its own line.
		command("Unselect All", "\nann@example.com");
		phone.select("carl@example.com");
		command("Ok", "TextBox Subject");
		command("To", "List To");
		// When the list is opened, the one chosen address is marked and listed first, with the
		// others after it in this order.
		List<String> opened = Arrays.asList("> carl@example.com", "ann@example.com", "bob@example.com");
		assertEquals(opened, phone.lines());
		command("Cancel", "TextBox Subject");
		command("To", "List To");
		// After Cancel the list reopens exactly as it was opened before.
		assertEquals(opened, phone.lines());
	}

	@Test
	public void addressesWithoutAnAddressOrWithATrailingCommaArePreviewed() throws Exception {
		mainMenu();
		account();
		select("Accounts", "Edit");
		command("Edit", "Edit Account");
		// Blanking the account's address leaves only the display name, which Preview then shows in
		// parentheses with nothing in front of it.
		phone.set("Email address: ", "");
		command("Advanced", "Display name");
		phone.set("Display name: ", "Work");
		command("Ok", "Edit Account");
		command("Save", "Main Menu");
		select("Send", "TextBox Subject");
		phone.set("Subject", "Odd");
		// The trailing comma must not add an empty recipient: Preview lists just the one address
		// on its own line.
		addRecipient("bob@example.com,");
		command("Ok", "TextBox Subject");
		command("Text", "TextBox Text");
		phone.set("Text", "Hi");
		command("Preview", "Form Preview");
		assertTrue(phone.text(), phone.text().contains("From:\n (Work)") && phone.text().contains("To:\n bob@example.com\n"));
	}

	@Test
	public void draftIsDeletedOnlyAfterAsking() throws Exception {
		mainMenu();
		account();
		select("Send", "TextBox Subject");
		phone.set("Subject", "Old");
		command("Save & Exit", "Main Menu");
		select("Drafts", "List Drafts");
		// The question names the draft by its subject.
		command("Delete", "Are you sure you want to delete the draft: 'Old'");
		command("No", "List Drafts");
		assertEquals(Arrays.asList("Old"), phone.lines());
		command("Delete", "Are you sure");
		command("Yes", "List Drafts");
		// Polls for up to 5000 ms for the emptied list instead of checking once.
		phone.waitUntil(d -> phone.lines().isEmpty(), 5000);
	}

	@Test
	public void displayNameSignatureAndCopiesGoOutWithTheMail() throws Exception {
		// Creates the Bcc recipient's INBOX in the server's store, as startServer does for the
		// other recipient, so that 1.eml can be checked there at the end.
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
		addRecipient("bob@example.com");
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
		// The From header puts the quoted display name before the address, and the signature
		// follows the body after a "-- " line.
		assertTrue(sent, sent.contains("From: \"User One\" <" + USER + ">") && sent.contains("Hello\n-- \nSent from my phone"));
		assertTrue(new File(store, "bob@example.com/INBOX/1.eml").isFile());
		// The Bcc recipient gets its own copy even though it is not in the To list.
		assertTrue(new File(store, "carl@example.com/INBOX/1.eml").isFile());
	}

	@Test
	public void contactNeedsAnAddressAndIsDeletedOnlyAfterAsking() throws Exception {
		mainMenu();
		select("Contacts", "Form New Contact");
		phone.set("Display name: ", "Bob");
		// Save refuses a contact that has a display name but no address.
		command("Save", "An email address is required.");
		command("Ok", "Display name");
		phone.set("Email address: ", "bob@example.com");
		command("Save", "Main Menu");
		select("Contacts", "List Contacts");
		// Contact rows show the display name in parentheses before the address.
		assertEquals(Arrays.asList("(Bob) bob@example.com"), phone.lines());
		command("Delete", "Are you sure you want to delete '(Bob) bob@example.com'?");
		command("No", "List Contacts");
		assertEquals(1, phone.lines().size());
		command("Delete", "Are you sure");
		// Deleting the only contact returns to the main menu, and Contacts then opens the empty
		// New Contact form instead of the list.
		command("Yes", "Main Menu");
		select("Contacts", "Form New Contact");
	}
}
