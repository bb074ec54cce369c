package com.weldatec.contacts;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

//// JSR75 PIM PART  /////

// Loaded by name from ContactSource.getInstance(), so the class name must stay as it is.
class PimContactSource extends ContactSource
{
	
	public final Vector readContacts(boolean names,boolean emails,boolean phones)
	{
		Vector result=new Vector();
		ContactList list=null;
		// Any failure, even after some contacts were read, returns null rather than a partial
		// list. The list is closed in every case.
		try
		{
			list=(ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST,PIM.READ_ONLY);
			Enumeration items=list.items();
			while ( items.hasMoreElements() )
			{
				Contact contact=(Contact)items.nextElement();
				String[] entry=new String[3];
				entry[0]=names ? firstValue(list,contact,Contact.FORMATTED_NAME) : "";
				entry[1]=emails ? firstValue(list,contact,Contact.EMAIL) : "";
				entry[2]=phones ? firstValue(list,contact,Contact.TEL) : "";
				result.addElement(entry);
			}
		}
		catch ( Exception e )
		{
			// No access to the contact list (refused or not there)
			result=null;
		}
		finally
		{
			if ( list!=null )
			{
				try
				{
					list.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		return result;
	}
	
	private static String firstValue(ContactList list,Contact contact,int field)
	{
		// A field the list does not support, or one the contact lacks, gives "". Only the first
		// value is used, and it is trimmed.
		if ( list.isSupportedField(field) && contact.countValues(field)>0 )
		{
			String value=contact.getString(field,0);
			if ( value!=null )
				return value.trim();
		}
		return "";
	}
	
}
