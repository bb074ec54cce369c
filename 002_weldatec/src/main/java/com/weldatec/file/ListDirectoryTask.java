package com.weldatec.file;

/**
 * Lists the current directory, or the roots, off the UI thread
 */
final class ListDirectoryTask implements Runnable
{
	private final FileBrowser owner;
	ListDirectoryTask(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		// Lists the roots or a folder, depending on the browser's state.
		FileBrowser.populateList(owner);
	}
	
}
