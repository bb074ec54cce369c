package com.weldatec.picomail;

import javax.microedition.lcdui.TextField;

/**
 * Queues the message being composed, with its account, recipients, text
 * and attached files, as a send-mail request, and starts the request
 */
final class ListRefreshTask
implements Runnable
{
	private final PicoMail app;

	ListRefreshTask(PicoMail app)
	{
		this.app = app;
	}

	public final void run()
	{
		PicoMail.startWorker(this.app, (byte)9,
				false, true, (byte)2, false);
		int selectedAccount;
		// Without a From list the account given to the composer is used; otherwise the list's choice wins.
		if (PicoMail.getFromList(this.app) == null) {
			selectedAccount = PicoMail.getAccountIndex(this.app);
		}
		else {
			selectedAccount = PicoMail.getFromList(this.app).getSelectedIndex();
		}
		PicoMail.sendFromAccount(this.app, selectedAccount);
		PicoMail.sendByte(this.app, (byte)PicoMail.getComposeMode(this.app));
		// A reply or forward (compose mode 1 or 2) sends whether it forwards and the original message's
		// account, folder and number; a new message (mode 0) sends none of them.
		if (PicoMail.getComposeMode(this.app) > 0)
		{
			if (PicoMail.getComposeMode(this.app) == 2) {
				PicoMail.sendFlag(this.app, true);
			}
			else
				PicoMail.sendFlag(this.app, false);
			PicoMail.sendAccount(this.app, selectedAccount);
			PicoMail.sendText(this.app, PicoMail.getOriginalFolder(this.app));
			PicoMail.sendInt(this.app, PicoMail.getOriginalNumber(this.app));
		}

		// A missing Subject form or body box counts as an empty string.
		PicoMail.sendText(this.app, (PicoMail.getSubjectForm(this.app) == null) ? "" : ((TextField) PicoMail.getSubjectForm(this.app).get(0)).getString());
		// The To, Cc and Bcc recipients are sent in that order.
		PicoMail.sendRecipients(this.app, PicoMail.getToRecipientList(this.app));
		PicoMail.sendRecipients(this.app, PicoMail.getCcRecipientList(this.app));
		PicoMail.sendRecipients(this.app, PicoMail.getBccRecipientList(this.app));

		PicoMail.sendText(this.app,
			(PicoMail.getBodyBox(this.app) == null) ? "" : PicoMail.getBodyBox(this.app).getString());
		if ((PicoMail.fileAccess != null)
				&& (PicoMail.getAttachedFilesList(this.app) != null)
				&& (PicoMail.getAttachedFilesList(this.app).size() > 0))
		{
			PicoMail.sendInt(this.app, PicoMail.getAttachedFilesList(this.app).size());
			for (int i = 0; i < PicoMail.getAttachedFilesList(this.app).size(); i++)
			{
				String name = PicoMail.getAttachedFilesList(this.app).getString(i);
				// The file's size; -1 means it cannot be read

				long size;
				// A file that cannot be read is sent as not attached and is not queued.
				if ((size = PicoMail.fileAccess.fileSize(name)) == -1)
				{
					PicoMail.sendFlag(this.app, false);
				}
				else
				{
					PicoMail.sendFlag(this.app, true);
					PicoMail.sendText(this.app, name);
					PicoMail.sendLong(this.app, size);

					PicoMail.addFile(this.app, PicoMail.fileAccess, name);
				}
			}
		}
		else
			PicoMail.sendInt(this.app, 0);

		// The request is started even when there are no attachments, with the file count set to 0.
		PicoMail.runWorker(this.app);
	}
}
