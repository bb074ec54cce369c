package com.weldatec.picomail;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoMail extends MIDlet implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, 
	RecordComparator {
    private static final String EMAIL_PASSWORD_KEY = "Email password: ";

    private static final int TEXT_FONT = 0;
    private static final int BOLD_FONT = 1;
    private static final int ITALIC_FONT = 2;
    private static final int BOLDITALIC_FONT = 3;

    private static final byte ALERT_INFORMATIVE = 1;
    private static final byte ALERT_WARNING = 2;
    private static final byte ALERT_ERROR = 3;
    
    public static long lastSyncTime = 0;
    public static long bytesReceivedMonth = 0;
    
    private List mainMenu = null;
    private List folderList;
    private List accountPickerList;
    private List settingsList;
    
    private int checkMailIndex;
    private int searchIndex;

    private Vector accounts = new Vector();

    private Form accountForm = null;
    private static Display display;
    private Form searchForm;
    private Form aboutPage;

    private byte alertType;
    private Displayable fallbackScreen;

    public static int pendingRequests = 0;

    private static boolean accountSelected;

    private Form settingsForm;

    private boolean tickerShown;
    
    public static boolean debugEnabled;

    public static boolean busy2;
    public static byte[] buffer;

    private Command pendingCommand = null;
    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    private static Command moreMessagesCommand = new Command("More msgs", Command.SCREEN, 2);
    
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
    
    private static Command replyCommand = new Command("Reply", Command.SCREEN, 89);
    private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);
    
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command cmdDelete;
    private static Command markReadCommand;
    private static Command deleteCommand;
    private static Command refreshCommand2;
    private static Command advancedCommand;

    private String emailAddress;
    private Object selectedItem;
    public static MailOptions settings;

    
    private Vector attachmentList3;
    
    private Image foregroundIcon;
    private Image flaggedIcon;
    private Image mailIcon;

    public static String serverHost;

    public static String accountName, labelHeader, appVersion, attachmentPath;

    private static int charWidth;
    private static Font listFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;

    // Maps each list row to the index of its entry
    private int[] columnWidths;

    public static com.weldatec.file.FileSystemAccess addressBookHelper;
    public static com.weldatec.camera.CameraController formStore;

    /**
     * Builds an animated image from the input stream: a frame count, then for each frame a delay,
     * a byte length and that many bytes. Returns null when there are no frames, but the animator
     * is still registered and its thread started.
     */
    private ImageItem createImageItem(FormSection formSection) {
	ImageAnimator animator = new ImageAnimator();
	// A negative count is clamped to 0, so the arrays below are never given a negative size.
	animator.frameCount = Math.max(0, readInt());
	animator.frameDelays = new int[animator.frameCount];
	animator.frames = new Vector();

	for (int i=0; i<animator.frameCount; ++i) {
	    animator.frameDelays[i] = readInt();

	    int width = readInt();
	    byte[] frameData = null;
	    if (width > 0) {
		frameData = readBytes(width);
	    }
	    // A frame whose length is 0 or negative, or whose bytes fail to decode, is stored as null.
	    // This keeps frames and frameDelays the same length and index-aligned.
	    Image frame = null;
	    try {
		frame = Image.createImage(frameData, 0, width);
	    } catch (Exception e) {}
	    animator.frames.addElement(frame);
	}

	ImageItem img = null;
	if ((animator.frames == null) || (animator.frames.size() == 0)) {
	    img = null;
	} else {
	    // Only the first frame is shown at first. The animator thread takes over from here.
	    Image firstFrame = (Image) animator.frames.elementAt(0);
	    animator.imageItem = new ImageItem(null, firstFrame, ImageItem.LAYOUT_DEFAULT, null);
	    img = animator.imageItem;
	}

	formSection.animators.addElement(animator);
	animator.thread = new Thread(animator);
	// Runs just below normal priority (5), so the animation yields to UI and network work.
	animator.thread.setPriority(4);
	animator.stopped = false;
	animator.thread.start();
	return img;
    }

    //-------------------------------------------------------------------------
    // Account setup
    //-------------------------------------------------------------------------

    private void showAccountSetup(int result, boolean retry) {
	// Holds an optional extra note read after the server settings. It is shown only when both
	// incoming and outgoing settings are present.
	String str = null;

	if (result == 1) {
	    try {
		// The argument order must match the stream layout: host/port-style string and int pairs,
		// read in sequence. Any read failure falls back to settings built from the address alone.
		selectedItem = new ServerSettings(emailAddress, readString(), readInt(), readString(), readInt(),
							readString(), readInt(), readString(), readInt(), readString(), readInt(),
							readString(), readInt());
		str = readString();
	    } catch (IOException e4) {
		// Clearing result makes the retry path show the "no settings found" text, not a
		// partial-load message.
		result = 0;
		selectedItem = new ServerSettings(emailAddress);
	    }
	} else {
	    selectedItem = new ServerSettings(emailAddress);
	}

	accountForm.append(createTextField(EMAIL_PASSWORD_KEY, null, 128, TextField.SENSITIVE));
	accountForm.addCommand(advancedCommand);
	String str2;
	if (retry) {
	    String str3;
	    if (result == 1) {
		ServerSettings adt2 = (ServerSettings) selectedItem;
		// A missing host, an empty host or a port of 0 or less counts as unset. Each branch tells
		// the user which side still has to be entered under 'Advanced'.
		if (adt2.activeHost == null || adt2.activeHost.length() == 0 || adt2.activePort <= 0) {
		    str3 = new StringBuffer("Your outgoing (SMTP) settings were ").append("successfully loaded. Please complete your account setup ").append(
								      "by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account ").append(
																								    "settings.").toString();
		} else if (adt2.altHost == null || adt2.altHost.length() == 0 || adt2.altPort <= 0) {
		    str3 = new StringBuffer("Your incoming (POP/IMAP) settings were ").append("successfully loaded. Please complete your account setup ").append(
														    "by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account ").append(
																												    "settings.").toString();
		} else {
		    str3 = new StringBuffer("Your incoming (POP/IMAP) and outgoing (SMTP) account settings ").append("were successfully loaded.").toString();
		    if (str != null) {
			str3 = new StringBuffer(String.valueOf(str3)).append("\n").append(str).toString();
		    }
		}
		str2 = str3;
	    } else {
		str2 = new StringBuffer("No email server settings found. Please select ").append("'Advanced' and then select 'POP/IMAP' to enter your incoming ").append(
															  "account settings and 'SMTP' to enter your outgoing account ").append(
																								"settings.").toString();
	    }
	    // On retry the alert is shown in place of the form, so the form is not made current here.
	    showAlert((byte) 1, ALERT_INFORMATIVE, str2);
	} else {
	    display.setCurrent(accountForm);
	}
    }


    private void showAlert(byte type, byte level, String message) {
	// Records the screen that was current before the alert replaces it. alertType records which
	// alert was raised, for the command handler.
	fallbackScreen = display.getCurrent();
	alertType = type;
	
	String title = "Alert";
	if (level == ALERT_INFORMATIVE) {
	    title = "Info";
	} else if (level == ALERT_WARNING) {
	    title = "Warning";
	} else if (level == ALERT_ERROR) {
	    title = "Error";
	}
	aboutPage = createForm(title);

	// Add text to screen
	aboutPage.append(message);

	// Add commands
	aboutPage.addCommand(okCommand);
	aboutPage.setCommandListener(this);

	// Show screen
	display.setCurrent(aboutPage);
    }

    //-------------------------------------------------------------------------
    // Utility methods
    //-------------------------------------------------------------------------

    private EmailAddress readEmailAddress() {
	// Reads two strings in stream order. The id is -1 and the last field is empty.
	EmailAddress ea = new EmailAddress(-1, readString(), readString(), "");
	return ea;
    }
    
    // Check if the current mainMenu selection is the specified item
    private boolean isListSelected(int itemIndex) {
	int currentIndex = mainMenu.getSelectedIndex();
	if (currentIndex == itemIndex)
	    return true;
	else
	    return false;
    }
    
    //-------------------------------------------------------------------------
    // Mailbox loading
    //-------------------------------------------------------------------------

    private MessageSummary readMessageSummary(int accountIndex) {
	// Entries of kind -1 carry an extra int before the flag and a summary string after the label,
	// with no address, subject or body. All other kinds carry a sender, a recipient count, the
	// recipients, a subject and a body.
	MessageSummary he = new MessageSummary();
	he.index = accountIndex;
	he.kind = readInt();
	he.text = readString();
	if (he.kind == -1) {
	    he.detail = readInt();
	}
	he.flagged = readBoolean();
	he.label = readString();
	if (he.kind == -1) {
	    he.summary = readString();
	    he.sender = null;
	    he.recipients = null;
	    he.subject = null;
	    he.body = null;
	} else {
	    he.sender = readEmailAddress();
	    // A negative recipient count is treated as none.
	    EmailAddress[] rg = new EmailAddress[Math.max(0, readInt())];
	    for (int i=0; i<rg.length; ++i) {
		rg[i] = readEmailAddress();
	    }
	    he.recipients = rg;
	    he.subject = readString();
	    he.body = readString();
	}
	return he;
    }

    private void loadMessages(String str) {
	// Reads entries until the stream throws IOException, which marks the normal end of the data.
	// Each entry is appended to the view and added to the list as it arrives.
	ScreenState ll = currentView();
	Vector historyEntryList = ll.items;
	try {
	    while (true) {
		int n2;
		if ((n2 = readInt()) < 0) {
		    // Outside a search, a negative index is followed by an account index and an error text
		    if (!isListSelected(searchIndex)) {
			// The account index read here must be valid for accounts, or elementAt throws.
			EmailAddress account = (EmailAddress) accounts.elementAt(readInt());
			String sb = account.format();
			showAlert((byte) 103, ALERT_ERROR, readString() + " '" + sb + "'");
			return;
		    }
		} else {
		    historyEntryList.addElement(readMessageSummary(n2));
                
		    // Passing -1 and the existing list appends only the newest entry instead of rebuilding
		    // the list.
		    showMessageList(-1, ll.list, List.IMPLICIT, null, true);
                
		    // The ticker and Stop command are added once per load. openFolder resets tickerShown
		    // before each load.
		    if (ll.list != null && !tickerShown) {
			ll.list.addCommand(stopCommand);
			ll.list.setTicker(new Ticker(str));
			tickerShown = true;
		    }
		}
	    }
	} catch (IOException e) {
	    // Loading ended, so the progress ticker and Stop are removed.
	    if (ll.list != null) {
		ll.list.removeCommand(stopCommand);
		ll.list.setTicker(null);
	    }

	    if (ll.list != null && ll.list.size() != 0) {
		display.setCurrent(ll.list);
		return;
	    }

	    // An empty result drops the view from the stack, so going back does not land on an empty
	    // list.
	    attachmentList3.removeElement(ll);
	    showAlert((byte) 3, ALERT_INFORMATIVE, "No more messages");
	}
    }

    private void addListCommands(ScreenState messageList, List animator) {
	// The per-message commands are added at most once per list. They are added only when the list
	// holds at least one normal message (complete is false).
	if (!messageList.enabled && !messageList.dirty) {
	    messageList.dirty = true;
	    animator.addCommand(cmdDelete);
	    animator.addCommand(replyCommand);
	    animator.addCommand(replyAllCommand);
	    animator.addCommand(forwardCommand);
	    animator.addCommand(detailsCommand);
	    animator.addCommand(markReadCommand);
	    animator.addCommand(deleteCommand);
	    if (isListSelected(checkMailIndex))
		animator.addCommand(moreMessagesCommand);
	}
    }
    
    private void openFolder(String str) {
	ScreenState ll;
	(ll = new ScreenState()).command = pendingCommand;
	attachmentList3.addElement(ll);
	tickerShown = false;
	loadMessages(str);
    }

    /**
     * With no list given, this builds a new list from all entries of the current view. With a list
     * given, it appends only the last entry. When a command is given, the entries are filtered for
     * it and columnWidths maps each row to its entry index.
     */
    private void showMessageList(int n, List animator, int n2, Command browserRef,
				 boolean b) {
	// With no open view, this falls back to the screen the user came from: the search screens,
	// then the folder list, then the main menu.
	if (attachmentList3 == null || attachmentList3.size() == 0) {
	    if (isListSelected(searchIndex)) {
		if (accountPickerList != null) {
		    display.setCurrent(accountPickerList);
		} else {
		    display.setCurrent(searchForm);
		}
	    } else if (folderList != null) {
		display.setCurrent(folderList);
	    } else {
		display.setCurrent(mainMenu);
	    }
	    return;
	}
	
	Vector vector = currentItems();
	ScreenState messagesLinkList = currentView();
	
	String label = null;
 	MessageSummary historyEntry = null;
	
	int counter = 0;
	int size2 = 0;
	boolean b2 = false;
	List animator2 = null;
	
	if (animator == null) {
	    messagesLinkList.enabled = true;
	    messagesLinkList.dirty = false;

	    String title = null;
	    if (browserRef == null) {
		if (isListSelected(searchIndex)) {
		    title = "Search Results";
		} else {
		    int size = 0;
		    
		    if (vector != null && vector.size() > 0) {
			historyEntry = (MessageSummary) vector.elementAt(0);
		    }
		    
		    size = countSelected(folderList);
		    
		    // When several folders are selected and only one view is open, the title falls through
		    // to the account address or the default.
		    if (size > 1 && attachmentList3 != null && attachmentList3.size() <= 1) {
			label = null;
		    } else if (historyEntry != null) {
			label = historyEntry.label;
		    }
		    
		    // If no label was provided, use the account address
		    if ((label == null || label.length() == 0) && size <= 1 && historyEntry != null && historyEntry.index >= 0 && historyEntry.index < accounts.size()) {
			EmailAddress emailAddress = (EmailAddress) accounts.elementAt(historyEntry.index);
			label = emailAddress.format();
		    }
		    
		    // Default label (if none was provided)
		    if (label == null || label.length() == 0) {
			label = "Message Summary";
		    }
		    title = label;
		}
	    } else {
		title = browserRef.getLabel();
	    }
	    messagesLinkList.list = animator2 = new List(title, n2);
	    counter = 0;
	    size2 = vector.size();
	    if (!b) {
		// b2 is set when the entries come from more than one account
		int firstAccount = -1;
		int n3 = 0;
		// b2 becomes true as soon as an entry's account differs from the first entry's. An empty
		// or single-account vector gives false.
		while (true) {
		    if (n3 < size2) {
			MessageSummary entry = (MessageSummary) vector.elementAt(n3);
			if (n3 == 0) {
			    firstAccount = entry.index;
			    ++n3;
			    continue;
			}
			if (firstAccount == entry.index) {
			    ++n3;
			    continue;
			}
		    }
		    if (n3 == size2) {
			b2 = false;
			break;
		    }
		    b2 = true;
		    break;
		}
	    } else {
		b2 = accountSelected;
	    }
	    messagesLinkList.list.setFitPolicy(Choice.TEXT_WRAP_ON);
	} else {
	    animator2 = animator;
	    // The starting index is the last entry, so the loop below runs exactly once.
	    counter = vector.size() - 1;
	    size2 = vector.size();
	    b2 = accountSelected;
	}
	
	if (browserRef != null) {
	    // Holds one slot per entry in the range; rows are never more than entries.
	    columnWidths = new int[size2 - counter + 1];
	}
	
	for (int i = counter; i < size2; ++i) {
	    MessageSummary historyEntry2;
	    // Entries of kind -1 are left out when a command filters the list. Mark-read shows only
	    // flagged entries, and delete shows only unflagged ones.
	    if (((historyEntry2 = (MessageSummary) vector.elementAt(i)).kind != -1 || browserRef == null) && (browserRef != markReadCommand || historyEntry2.flagged) && (browserRef != deleteCommand || !historyEntry2.flagged)) {

		// Assumes every entry's accountIndex is valid for accounts.
		ServerSettings adt = (ServerSettings) accounts.elementAt(historyEntry2.index);
		StringBuffer sb = new StringBuffer();
		int retryCount = adt.retryCount;
		if (historyEntry2.kind == -1) {
		    if (historyEntry2.text != null && historyEntry2.text.length() != 0) {
			sb.append(historyEntry2.text);
			if (historyEntry2.flagged)
			    sb.append(" (" + historyEntry2.detail + ")");
			appendSender(b2, sb, adt, false, true, false);
		    }
		} else {
		    // Normal message
		    messagesLinkList.enabled = false;
		    appendMessageFields(b2, sb, historyEntry2, retryCount, adt);
		}
		
		// Get the icon to use
		Image icon = null;
		// The icon depends on the entry kind first, then on the flag.
		if (historyEntry2.kind == -1) {
		    icon = foregroundIcon;
		} else if (historyEntry2.flagged) {
		    icon = flaggedIcon;
		} else {
		    icon = mailIcon;
		}

		int index = animator2.append(sb.toString(), icon);
		if (browserRef != null) {
		    columnWidths[index] = i;
		}
		
		// Flagged entries are shown in bold unless bit 0 of the option is set
		if (historyEntry2.flagged && (settings.rangeEnd & 0x01) == 0) {
		    animator2.setFont(index, boldFont);
		}
		
		// Select the indicated message index
		if (n != -1) {
		    if (browserRef == null) {
			if (n == index) {
			    animator2.setSelectedIndex(index, true);
			}
		    } else if (columnWidths[index] == n) {
			animator2.setSelectedIndex(index, true);
		    }
		}
	    }
	}
	
	List shownList = currentList();
	if (animator == null) {
	    ((Displayable) shownList).setCommandListener(this);
	    // Multiple-choice lists are pickers and get only Refresh and Cancel. Plain lists get the
	    // browse and message commands.
	    if (n2 == List.MULTIPLE) {
		((Displayable) shownList).addCommand(refreshCommand2);
		((Displayable) shownList).addCommand(cancelCommand);
	    } else {
		((Displayable) shownList).addCommand(openCommand);
		((Displayable) shownList).addCommand(backCommand);
		if (isListSelected(checkMailIndex)) {
		    ((Displayable) shownList).addCommand(refreshCommand);
		}
		addListCommands(messagesLinkList, shownList);
	    }
	    display.setCurrent(shownList);
	} else {
	    // While streaming, commands are added once the first normal message arrives.
	    addListCommands(messagesLinkList, shownList);
	}

    }

    private static String cleanName(String name) {
	if (name != null && name.length() != 0) {
            // Parentheses become spaces and the ends are trimmed, e.g. "(Ann)" becomes "Ann". Null
            // and empty names are returned unchanged.
            name = name.replace('(', ' ').replace(')', ' ').trim();
	}
	return name;
    }
    
    //-------------------------------------------------------------------------
    // RichText processing
    //-------------------------------------------------------------------------

    private static void appendSpacer(FormSection formSection, boolean line) {
	int size = formSection.form.size();
	Item lastItem;
	String lastItemText;
	// Adds a character-wide gap only after a non-empty text item that does not end in a space and
	// does not force a line break, and only when no line break is requested. This stops adjacent
	// words from running together.
	if ((size > 0) && ((lastItem = formSection.form.get(size - 1)) instanceof StringItem) && (lastItemText=((StringItem) lastItem).getText()) != null && lastItemText.length() != 0 && lastItemText.charAt(lastItemText.length() - 1) != ' ' && !line && (lastItem.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {
	    formSection.form.append(new Spacer(charWidth, 4));
	}
    }
    
    private static void applyFont(StringItem stringItem, int kind) {
	// Unknown kinds leave the item's font unchanged.
	if (kind == BOLD_FONT) {
	    stringItem.setFont(boldFont);
	} else if (kind == ITALIC_FONT) {
	    stringItem.setFont(italicFont);
	} else if (kind == BOLDITALIC_FONT) {
	    stringItem.setFont(boldItalicFont);
	} else if (kind == TEXT_FONT) {
	    stringItem.setFont(listFont);
	}
    }
}
