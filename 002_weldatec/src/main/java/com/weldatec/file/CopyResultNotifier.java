/*
 * Saves the copied file through FileBrowser.saveAndReturn and then shows an alert for the outcome.
 * On success the alert leads to the owner's return screen; on failure it leads back to the browser
 * list so another folder can be picked.
 */
package com.weldatec.file;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Displays the result of the file copy
 */
final class CopyResultNotifier implements Runnable
{
	private final FileBrowser owner;
	CopyResultNotifier(FileBrowser owner)
	{
		this.owner=owner;
	}
	
	public final void run()
	{
		//show result
		String message;
		String title;
		AlertType alertType;
		Displayable next;
		
		boolean saved;
		
		// The boolean returned by saveAndReturn is the only thing that picks the title, the alert
		// type and the screen that follows.
		saved=FileBrowser.saveAndReturn(owner);
		
		if (saved)
		{
			title="Ghi thành công";
			message="Đã chép file thành công";
			alertType=AlertType.INFO;
			next=owner.returnScreen;			
		}
		else
		{
			title="Ghi thất bại";
			message="Không thể chép file, thư mục chỉ cho phép đọc. Hãy thử lại với thư mục khác";
			alertType=AlertType.ERROR;
			next=owner.browserList;
		}
							
		Alert alert=new Alert(title,message,null,alertType);
		// With FOREVER the alert stays until the user dismisses it, and only then does the display
		// move on to next.
		alert.setTimeout(Alert.FOREVER);
		owner.display.setCurrent(alert,next);
	}
	
}
