/*
 * Defines the abstract file access operations: browsing, opening a stream, saving and sizing. It
 * also holds one lazily created shared implementation. getInstance first checks that the JSR-75
 * FileSystemRegistry class exists and only then creates FileBrowser by reflection. Callers on
 * phones without the file API therefore get a ClassNotFoundException rather than a load failure.
 */
package com.weldatec.file;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public abstract class FileSystemAccess
{
	/**
	 * Opens a file browser; Attach adds the file to sourceList and shows composeForm, if any, with composeCommand.
	 */
	public abstract void openBrowser(MIDlet midlet,Display display,List sourceList,boolean fileSystemEditable, Form composeForm, Command composeCommand,boolean touchscreen,boolean confirmDelete);
	public abstract InputStream openStream(String file);
	public abstract void saveFile(MIDlet midlet,byte data[],String suggestedName,Display display,Displayable screenAfterSave,boolean touchscreen,boolean confirmDelete);
	public abstract long fileSize(String filename);
	
	
	
	
	private static FileSystemAccess instance=null;
	/**
	 * After a failed probe instance stays null, so every later call probes again and throws again;
	 * after a success the same object is returned each time.
	 */
	public static FileSystemAccess getInstance() throws ClassNotFoundException
	{
		if ( instance==null )
		{
			try
			{
				/**
				 * LOAD JSR75
				 */
				Class.forName("javax.microedition.io.file.FileSystemRegistry");
				// Creating the object by name keeps this class free of a compile-time link to
				// FileBrowser. Any Throwable here, including a linkage error, falls into the catch
				// below.
				instance=(FileSystemAccess)Class.forName("com.weldatec.file.FileBrowser").newInstance();						
			}
			catch ( Throwable e )
			{
				instance=null;
				throw new ClassNotFoundException("No JSR75");
			}
			
		}
		return instance;
	}
	
}
