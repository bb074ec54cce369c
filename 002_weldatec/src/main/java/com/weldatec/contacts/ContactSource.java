package com.weldatec.contacts;

import java.util.Vector;

/**
 * Contact reading with no JSR75 class needed at load time. getInstance throws
 * ClassNotFoundException where the PIM API is missing.
 */
public abstract class ContactSource
{
	/**
	 * Reads the phone's contacts: a Vector of String[3] {name, e-mail, phone}; a part that is not
	 * asked for, or that the contact lacks, is "". Null when the contact list cannot be read.
	 */
	public abstract Vector readContacts(boolean names,boolean emails,boolean phones);
	
	
	
	
	/**
	 * Cached after the first successful load; a failed load leaves it null so a later call tries
	 * again.
	 */
	private static ContactSource instance=null;
	public static ContactSource getInstance() throws ClassNotFoundException
	{
		if ( instance==null )
		{
			try
			{
				/**
				 * LOAD JSR75 PIM
				 */
				Class.forName("javax.microedition.pim.PIM");
				instance=(ContactSource)Class.forName("com.weldatec.contacts.PimContactSource").newInstance();						
			}
			catch ( Throwable e )
			{
				instance=null;
				throw new ClassNotFoundException("No JSR75 PIM");
			}
			
		}
		return instance;
	}
	
}
