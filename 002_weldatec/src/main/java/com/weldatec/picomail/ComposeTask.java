package com.weldatec.picomail;

/**
 * Opens a saved document: reads its stored reply and hands it on as a
 * reply of its kind
 */
final class ComposeTask
implements Runnable
{
	private final byte code;
	private final PicoMail app;

	ComposeTask(PicoMail app, byte code)
	{
		this.app = app;
		this.code = code;
	}

	public final void run()
	{
		try
		{
			// Errors from any field are swallowed, but the return to the original screen always
			// runs.
			PicoMail.readBytes(this.app, 65);
			PicoMail.setPageUrl(this.app, PicoMail.readString(this.app));
			// An empty subject is replaced with null.
			if ((PicoMail.getPageUrl(this.app) == null)
					|| (PicoMail.getPageUrl(this.app).length() == 0))
				PicoMail.setPageUrl(this.app, null);
			PicoMail.setZoomImage(this.app, PicoMail.readBoolean(this.app));
		}
		// Errors while filling in the fields are ignored

		catch (Exception e) { }
		PicoMail.accept(this.app, this.code);
	}
}
