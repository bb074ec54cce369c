package com.weldatec.file;

/**
 * Creates the folder named in the new-folder form
 */
final class CreateFolderTask implements Runnable
{
	private final FileBrowser owner;
	CreateFolderTask(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		// All the work stays in FileBrowser; this only carries the browser.
		FileBrowser.createFolder(owner);
	}
	
}
