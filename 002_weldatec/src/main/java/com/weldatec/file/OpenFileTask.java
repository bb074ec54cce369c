package com.weldatec.file;

/**
 * Opens the selected file in the image viewer, or as text
 */
final class OpenFileTask implements Runnable
{
	private final FileBrowser owner;
	OpenFileTask(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		// The file to open is read from the browser when this runs.
		FileBrowser.viewFile(owner);
	}
	
}
