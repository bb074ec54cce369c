/*
 * Runs one fixed sequence of calls on the PicoMail owner and is meant for its own thread. It
 * starts the worker and passes on the selected index, the edit state with optional editor data,
 * the form settings and one entry per addressee, then ends with currentItems(). Which optional
 * calls happen depends on editState and on each contact lookup.
 */
package com.weldatec.picomail;

import javax.microedition.lcdui.TextField;

final class MailRefresher implements Runnable
{
	private final PicoMail owner;

	MailRefresher(PicoMail owner)
	{
		this.owner = owner;
	}
	public final void run()
	{
		owner.startWorker((byte)9, false, true, (byte)2, false);
		// With no pendingRequests list the owner's defaultIndex is used, and the same index feeds
		// readBytes and later sendAccount.
		int selectedIndex = (owner.pendingRequests == null) ? owner.defaultIndex : owner.pendingRequests.getSelectedIndex();

		owner.readBytes(selectedIndex);
			
		owner.sendByte((byte)owner.editState);
		if (owner.editState > 0)
		{
			if (owner.editState == 2)
			{
				owner.sendFlag(true);
			}
			else
			{
				owner.sendFlag(false);
			}
		
			owner.sendAccount(selectedIndex);
			owner.sendText(owner.editorText);
			owner.handleConfirmCommand(owner.stopCommand);
		}
		
		// Transmit the form settings
		owner.sendText((owner.textFields == null) ? "" : ((TextField)owner.textFields.get(0)).getString());
		owner.buildQueryString(owner.settings);
		owner.recordHistory(owner.serverHost);
		owner.recordHistory(owner.labelSuffix);
		owner.sendText((owner.accountName == null) ? "" : owner.accountName.getString());
		
		// Send contact details for the current addressees
		if (com.weldatec.picomail.PicoMail.fileAccess != null && owner.labelHeader != null && owner.labelHeader.size() > 0)
		{
			owner.currentItem(owner.labelHeader.size());
			for (int i = 0; i < owner.labelHeader.size(); i++)
			{
				String recipient = owner.labelHeader.getString(i);
				long itemId = com.weldatec.picomail.PicoMail.fileAccess.lookup(recipient);
				// A lookup result of -1 means there are no stored details and only a false flag is
				// sent; otherwise the flag is followed by the recipient, its id and the contact
				// data.
				if (itemId == -1)
				{
					// No contact details
					owner.sendFlag(false);
				}
				else
				{
					// Submit with contact details
					owner.sendFlag(true);
					owner.sendText(recipient);
					owner.formatSize(itemId);
					owner.applyContact(com.weldatec.picomail.PicoMail.fileAccess, recipient);
				}
			}
		}
		
		// No contacts
		else
		{
			owner.currentItem(0);
		}
		
		// Finalise the settings transmission
		owner.currentItems();
	}
}
