/*
 * Holds the parameters of one SMS send in fields and passes them to an SmsSendWorker on a new
 * thread, so send returns at once. When the worker finishes it calls showSendResult, which shows
 * an alert that stays until dismissed and then moves to the success or error screen.
 */
package com.weldatec.messaging;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class SmsSender extends MessageSenderBase
{
	
	public final void send(Display display,Vector recipients,String body,Displayable successScreen,Displayable errorScreen)
	{			
		this.display=display;
		this.recipients=recipients;
		this.message=body;
		this.successScreen=successScreen;
		this.errorScreen=errorScreen;
		
		new Thread(new SmsSendWorker(this)).start();			
		
	}

	/**
	 * A null error means every recipient was sent; otherwise the worker's text is appended
	 * straight after the base message.
	 */
	static void showSendResult(SmsSender owner,String error)
	{
		Alert a;
		Displayable next;
		if ( error==null )
		{
			a=new Alert("Thông tin","Email đã gửi tin nhắn thành công",null,AlertType.INFO);
			next=owner.successScreen;
		}
		else							
		{
			a=new Alert("Lỗi","EMail không thể gửi tin nhắn này"+error,null,AlertType.ERROR);
			next=owner.errorScreen;
		}
		a.setTimeout(Alert.FOREVER);
		owner.display.setCurrent(a,next);
	}

	
	/**
	 * These are read directly by SmsSendWorker after send has set them.
	 */
	public Vector recipients;
	public String message;

	
	private Display display;
	private Displayable successScreen;
	private Displayable errorScreen;

}
