package com.weldatec.picomail;

/**
 * Callback that receives one byte at a time.
 */
public interface ByteCallback
{
	void accept(byte value);
}
