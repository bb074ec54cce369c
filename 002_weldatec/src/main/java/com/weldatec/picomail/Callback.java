/*
 * Declares a callback that is handed a single byte value.
 */
package com.weldatec.picomail;

interface Callback
{
	void accept(byte value);
}
