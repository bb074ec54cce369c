package com.weldatec.picomail;

// Simple holder of an id with a key and a value
final class NamedValue
{
	/**
	 * Plain fields with no validation.
	 */
	int id;
	String key;
	String value;
}
