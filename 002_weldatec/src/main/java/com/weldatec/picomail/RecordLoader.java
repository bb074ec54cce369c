package com.weldatec.picomail;

import javax.microedition.rms.RecordStore;

/**
 * Holds the name of a stored record and loads its data on demand
 */
final class RecordLoader
{
	protected int index;
	protected String name;
	protected byte[] data;

	public RecordLoader(int index, byte[] content)
	{
		this.index = index;
		byte[] buf;

		// The name is stored in the 64 bytes after the first byte

		System.arraycopy(content, 1,
				buf = new byte[64], 0,
				buf.length);
		// Built with the platform default charset, so padding bytes stay in the name.
		this.name = new String(buf);
		this.data = null;
	}

	/**
	 * Loads the record specified by the index and stores its
	 * contents in the data field.
	 */
	public final void loadRecord()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("PicoMailm", false);
			// On any failure the data stays null.
			this.data = store.getRecord(this.index);
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (store != null)
			{try {store.closeRecordStore();}
			catch (Exception f) {}
			}
		}
	}
}
