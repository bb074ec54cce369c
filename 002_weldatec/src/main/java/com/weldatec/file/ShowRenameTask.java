package com.weldatec.file;

/**
 * Shows the rename form for the selected entry
 */
final class ShowRenameTask implements Runnable
{
	private final FileBrowser owner;
	private final String name;
	ShowRenameTask(FileBrowser owner,String name)
	{
		this.owner=owner;
		this.name=name;
	}
	
	public final void run()
	{
		// The name is fixed when the task is made, not when it runs.
		FileBrowser.showRename(owner,name);
	}
	
}
