package com.weldatec.file;

/**
 * Deletes the selected file or folder
 */
final class DeleteFileTask implements Runnable
{
	private final FileBrowser owner;
	DeleteFileTask(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		// The entry to delete is the one selected when this runs.
		FileBrowser.deleteEntry(owner);
	}
	
}
