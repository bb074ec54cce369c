package com.weldatec.picomail;

import java.util.Vector;

/**
 * Imports the device contacts in a background task.
 */
final class ContactImportTask
implements Runnable
{
	private final PicoMail app;

	ContactImportTask(PicoMail app)
	{
		this.app = app;
	}

	public final void run()
	{
		int contactsAdded = 0;
		// Add every contact from the device contact list that isn't
		// already stored

		Vector contacts;
		if (((contacts = PicoMail.phoneContacts.readContacts(true, true, true)) != null)
				&& (contacts.size() > 0))
		{
			int size = contacts.size();
			for (int i = 0; i < size; i++)
			{
				String[] contact;
				(contact = (String[])contacts.elementAt(i))[0] = PicoMail.cleanName(this.app, contact[0]);
				// Counts only contacts that addContact accepted.
				if (PicoMail.addContact(this.app, new EmailAddress(-1, contact[0], contact[1], contact[2])))
					contactsAdded++;
			}
			PicoMail.reloadContacts(this.app);
		}
		// The summary alert is shown even when nothing was read.
		PicoMail.showAlert(this.app, (byte)0xA7, (byte)1, "Added: " + contactsAdded + " contacts");
	}
}
