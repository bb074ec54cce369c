package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * Contact entry; as a RecordComparator it orders records by the int stored after three UTF
 * strings.
 */
class EmailAddress implements RecordComparator
{
	protected int recordId = -1;
	
	// The visible name of the contact
	protected String name;
	
	// The email address itself
	protected String address;
	
	// The group part after a comma, or a plain search string
	protected String group;
	
	protected int order;

	// Default constructor
	public EmailAddress()
	{
		name = "";
		address = "";
		group = "";
		order = 0;
	}
	
	// Item with explicit name, address and group
	public EmailAddress(int recordId, String name, String address, String group)
	{
		this.recordId = recordId;
		this.name = name;
		this.address = address;
		this.group = group;
		this.order = 0;
	}
	
	// Email address item to be parsed
	public EmailAddress(String item)
	{
		this();
		String trimmed;
		
		// Extract a name from the item if there is one available
		if (item != null && item.length() != 0 && (trimmed = item.trim()) != null && trimmed.length() != 0)
		{
			// "(Name)addr" yields name "Name" and address "addr"; without a closing ')' both stay
			// empty.
			if (trimmed.charAt(0) == '(')
			{			
				if (trimmed.length() > 1)
				{
					int i = trimmed.indexOf(')', 1);
					if (i != -1)
					{
						name = trimmed.substring(1, i);
						address = trimmed.substring(i + 1);
					}
				}
			}
			else
			{
				// The trimmed item is the address, with no surrounding spaces.
				address = trimmed;
			}
			
			// Perform heuristics to determine the meaning of this item
			if (address != null && address.length() != 0)
			{
				// The address includes a group part
				int j = address.indexOf(",");
				if (j != -1)
				{
					group = address.substring(j + 1);
					address = address.substring(0, j);
				}
				else
				{
					// There is no domain name, just a string to search for
					j = address.indexOf("@");
					// Text with no '@' is treated as a search string and kept in group with an
					// empty address.
					if (j == -1)
					{
						group = address;
						address = "";
					}
				}
			}
		}
	}
	
	// Construct the email address string for the server or for the GUI
	public final String format()
	{
		StringBuffer buffer = new StringBuffer();

		// Add the name
		if (name != null && name.length() != 0)
		{
			buffer.append("(" + name + ")");
		}

		// Add the address
		if (address != null && address.length() != 0)
		{
			buffer.append(address);
		}

		// Add the group part
		if (group != null && group.length() != 0)
		{
			if (address != null && address.length() != 0)
			{
				buffer.append(",");
			}
			buffer.append(group);
		}
		
		String ret;
		if ((ret = buffer.toString()) != null && ret.length() != 0)
		{
			return ret;
		}
		return "";
	}

	public int compare(byte[] rec1, byte[] rec2)
	{
		int o1, o2;
		
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec1));
		DataInputStream in2 = new DataInputStream(new ByteArrayInputStream(rec2));
		
		try
		{
			// Skip the three strings before the order value
			in.readUTF();
			in.readUTF();
			in.readUTF();
			// Records that cannot be read count as order 0.
			o1 = in.readInt();
		}
		catch (Exception e)
		{
			o1 = 0;
		}
		try
		{
			in2.readUTF();
			in2.readUTF();
			in2.readUTF();
			o2 = in2.readInt();
		}
		catch (Exception e)
		{
			o2 = 0;
		}

		// Higher order values sort first
		if (o1 > o2)
		{
			return PRECEDES;
		}
		else if (o1 < o2)
		{
			return FOLLOWS;
		}
		return EQUIVALENT;
	}
}
