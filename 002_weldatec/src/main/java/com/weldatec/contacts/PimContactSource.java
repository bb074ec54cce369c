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
		try
		{
			list=(ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST,PIM.READ_ONLY);
			Enumeration items=list.items();
			while ( items.hasMoreElements() )
			{
				Contact contact=(Contact)items.nextElement();
				String[] entry=new String[3];
				entry[0]=names ? nameOf(list,contact) : "";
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
	
	/**
	 * The formatted name, else the given and family names of the NAME field.
	 */
	private static String nameOf(ContactList list,Contact contact)
	{
		String name=firstValue(list,contact,Contact.FORMATTED_NAME);
		if ( name.length()==0 && list.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME)>0 )
		{
			String[] parts=contact.getStringArray(Contact.NAME,0);
			StringBuffer sb=new StringBuffer();
			if ( parts.length>Contact.NAME_GIVEN && parts[Contact.NAME_GIVEN]!=null )
				sb.append(parts[Contact.NAME_GIVEN]);
			if ( parts.length>Contact.NAME_FAMILY && parts[Contact.NAME_FAMILY]!=null )
			{
				if ( sb.length()>0 )
					sb.append(' ');
				sb.append(parts[Contact.NAME_FAMILY]);
			}
			name=sb.toString();
		}
		return name;
	}
	
	private static String firstValue(ContactList list,Contact contact,int field)
	{
		if ( list.isSupportedField(field) && contact.countValues(field)>0 )
		{
			String value=contact.getString(field,0);
			if ( value!=null )
				return value.trim();
		}
		return "";
	}
	
}
