package com.weldatec.picomail;

/**
 * Utility class to store email addresses in the form
 * "(comment)email,name".
 */
class EmailAddress
{
	// Index for this address, if any

	protected int index = -1;
	// Description for this address, if any

	protected String comment;
	// The email address

	protected String email;
	// Display name

	protected String name;

	/**
	 * Constructs an empty Email Address object.
	 */
	public EmailAddress()
	{
		this.comment = "";
		this.email = "";
		this.name = "";
	}

	/**
	 * Constructs an email address with the specified comment, email
	 * address and friendly name.
	 */
	public EmailAddress(int index, String comment, String email, String name)
	{
		// The index argument is not stored, so the field stays -1.
		this.comment = comment;
		this.email = email;
		this.name = name;
	}

	/**
	 * Constructs an Email Address using a raw representation of the
	 * content as a pure string
	 */
	public EmailAddress(String content)
	{
		this();
		String trimmed;

		// Null, empty or blank input leaves all three fields empty.
		if ((content == null) || (content.length() == 0) || ((trimmed = content.trim()) == null) || (trimmed.length() == 0))
			return;
		if (trimmed.charAt(0) == '(') {
			// A "(" with no closing ")" leaves the email empty, so the whole string is discarded.
			int pos = (trimmed.length() <= 1) ? -1 : trimmed.indexOf(')', 1);
			if (pos != -1) {
				this.comment = trimmed.substring(1, pos);
				this.email = trimmed.substring(pos + 1);
			}
		}
		else
			this.email = content;
		if ((this.email == null) || (this.email.length() == 0))
			return;
		{
			int pos = this.email.indexOf(",");
			if (pos != -1) {
			this.name = this.email.substring(pos + 1);
			this.email = this.email.substring(0, pos);
			return;
			}
		}
		{
		int pos = this.email.indexOf("@");
		// Text without a comma or "@" is taken as a name: "Ann" becomes name "Ann" with an empty
		// email.
		if (pos != -1)
			return;
		}
		this.name = this.email;
		this.email = "";
	}

	public final String format()
	{
		StringBuffer content = new StringBuffer();
		if ((this.comment != null) && (this.comment.length() != 0)) {
			content.append("(" + this.comment + ")");
		}
		if ((this.email != null) && (this.email.length() != 0)) {
			content.append(this.email);
		}
		if ((this.name != null) && (this.name.length() != 0)) {
			// The comma goes in only between a non-empty email and a name, matching the parser.
			if ((this.email != null) && (this.email.length() != 0)) {
				content.append(",");
			}
			content.append(this.name);
		}
		String body;
		if (((body = content.toString()) != null) && (body.length() != 0)) {
			return (body);
		}
		return ("");
	}
}
