package com.weldatec.file;

/**
 * Shows the details of the selected entry
 */
final class ShowDetailsTask implements Runnable
{
	private final FileBrowser owner;
	ShowDetailsTask(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		// The selection is read when this runs, not when it is made.
		FileBrowser.showDetails(owner);
	}
	
}
