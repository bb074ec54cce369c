package com.weldatec.file;

/**
 * Renames the selected entry to the name in the rename form
 */
final class RenameTask implements Runnable
{
	private final FileBrowser owner;
	RenameTask(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		// The new name is read from the form when this runs.
		FileBrowser.renameEntry(owner);
	}
	
}
