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
		PicoMail.openScreen(this.app, (byte)9,
				false, true, (byte)2, false);
		int selectedAccount;
		// Without a list the saved selection is used; otherwise the current on-screen choice wins.
		if (PicoMail.getMessageList(this.app) == null) {
			selectedAccount = PicoMail.getSavedSelection(this.app);
		}
		else {
			selectedAccount = PicoMail.getMessageList(this.app).getSelectedIndex();
		}
		PicoMail.setSelection(this.app, selectedAccount);
		PicoMail.setFilterMode(this.app, (byte)PicoMail.getFilterMode(this.app));
		// Filter mode 2 marks as matched, any other positive mode as not matched; mode 0 skips
		// selection and counts.
		if (PicoMail.getFilterMode(this.app) > 0)
		{
			if (PicoMail.getFilterMode(this.app) == 2) {
				PicoMail.setMatched(this.app, true);
			}
			else
				PicoMail.setMatched(this.app, false);
			PicoMail.selectMessage(this.app, selectedAccount);
			PicoMail.applyText(this.app, PicoMail.getTotalCount(this.app));
			PicoMail.setFolderCount(this.app, PicoMail.getUnreadCount(this.app));
		}

		// A missing search or query field counts as an empty string.
		PicoMail.applyText(this.app, (PicoMail.getSearchField(this.app) == null) ? "" : ((TextField) PicoMail.getSearchField(this.app).get(0)).getString());
		// The sender, date and status filters are applied in that order.
		PicoMail.applyFilter(this.app, PicoMail.getSenderFilter(this.app));
		PicoMail.applyFilter(this.app, PicoMail.getDateFilter(this.app));
		PicoMail.applyFilter(this.app, PicoMail.getStatusFilter(this.app));

		PicoMail.applyText(this.app,
			(PicoMail.getQueryField(this.app) == null) ? "" : PicoMail.getQueryField(this.app).getString());
		if ((PicoMail.addressBookHelper != null)
				&& (PicoMail.getFolderList(this.app) != null)
				&& (PicoMail.getFolderList(this.app).size() > 0))
		{
			PicoMail.setFolderCount(this.app, PicoMail.getFolderList(this.app).size());
			for (int i = 0; i < PicoMail.getFolderList(this.app).size(); i++)
			{
				String name = PicoMail.getFolderList(this.app).getString(i);
				// Look up the id of the folder; -1 means it's unknown

				long size;
				// A folder whose lookup gives -1 is marked unmatched and not opened.
				if ((size = PicoMail.addressBookHelper.fileSize(name)) == -1)
				{
					PicoMail.setMatched(this.app, false);
				}
				else
				{
					PicoMail.setMatched(this.app, true);
					PicoMail.applyText(this.app, name);
					PicoMail.setFolderId(this.app, size);

					PicoMail.openFolder(this.app, PicoMail.addressBookHelper, name);
				}
			}
		}
		else
			PicoMail.setFolderCount(this.app, 0);

		// The refresh is finished even when there are no folders, with the folder count set to 0.
		PicoMail.finishRefresh(this.app);
	}
}
