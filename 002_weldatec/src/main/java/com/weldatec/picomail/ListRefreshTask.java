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
		// Without a list the saved selection is used; otherwise the current on-screen choice wins.
		if (PicoMail.getFromList(this.app) == null) {
			selectedAccount = PicoMail.getAccountIndex(this.app);
		}
		else {
			selectedAccount = PicoMail.getFromList(this.app).getSelectedIndex();
		}
		PicoMail.sendFromAccount(this.app, selectedAccount);
		PicoMail.sendByte(this.app, (byte)PicoMail.getComposeMode(this.app));
		// Filter mode 2 marks as matched, any other positive mode as not matched; mode 0 skips
		// selection and counts.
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

		// A missing search or query field counts as an empty string.
		PicoMail.sendText(this.app, (PicoMail.getSubjectForm(this.app) == null) ? "" : ((TextField) PicoMail.getSubjectForm(this.app).get(0)).getString());
		// The sender, date and status filters are applied in that order.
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
				// Look up the id of the folder; -1 means it's unknown

				long size;
				// A folder whose lookup gives -1 is marked unmatched and not opened.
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

		// The refresh is finished even when there are no folders, with the folder count set to 0.
		PicoMail.runWorker(this.app);
	}
}
