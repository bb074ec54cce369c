package com.weldatec.picomail;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoMail extends MIDlet
                        implements ByteCallback,
                                   CommandListener,
                                   ItemCommandListener,
                                   ItemStateListener,
                                   RecordComparator {

    static Display display;

// UI fields

    private List folderList;
    private List bookmarksList;
    private List contactList;
    private List attachList;
    private Form mainForm;
    private List accountSelectList;
    private Form basicAuthForm;
    private String draftName;
    private Form searchForm;
    private Form composeForm;
    private Form bookmarkForm;
    private Form attachmentForm;
    private Vector attachments;
    private Form aboutForm = null;
    private List homeList = null;
    private List accountsList = null;
    private List attachmentList;
    private List accountSelector;
    private List accountSelector2;
    private List accountsPicker;
    private Vector accounts = new Vector();
    private Form accountForm2 = null;
    private Form alertForm;
    private byte alertType;
    private Displayable lastScreen;
    private static boolean multipleSelection;
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
    private static Command replyCommand = new Command("Reply", Command.SCREEN, 99);
    private static Command replyAllCommand = new Command("Reply All", Command.SCREEN, 99);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 99);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    static final Command okCommand = new Command("Ok", Command.OK, 2);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command openCommand = new Command("Open", Command.SCREEN, 12);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 13);
    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 14);

    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);

    private ServerRequest serverRequest = null;

    // Application state

    private String accountId;

    private Object accountSettings;

    public static ViewState viewState;

    // one Vector of message summaries per opened message list
    private Vector attachmentQueue;

    private int contactCount;

    private Image folderIcon, sendIcon, mailIcon;

    public static String userAgent = null;
    public static String platform = null;
    public static String deviceModel = null;
    public static String locale = null;
    public static String clientVersion = null;
    public static String serverUrl = null;

    private static Font boldFont;

    // maps list rows to message indexes when a command filters the list
    private int[] selectedIndexes;

    private boolean busy = false;

    private void showAccountSetup(int status, boolean update) {

        String message = null;

        String smtpMsg = null;

        // status 1: the account settings follow in the server response
        if (status == 1) {

            try {

                // The argument order must match the server stream: host string and port int,
                // repeated six times.
                accountSettings = new ContactRecord(accountId,
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt());

                // The extra SMTP note comes after the settings and is shown only when both
                // incoming and outgoing are complete.
                smtpMsg = serverRequest.readString();

            } catch (IOException e) {

                accountSettings = new ContactRecord(accountId);

                status = 0;

            }

        } else {

            accountSettings = new ContactRecord(accountId);

        }

        accountForm2.append(createTextField("Email password: ", null, 128, TextField.PASSWORD));

        accountForm2.addCommand(advancedCommand);

        if (update) {

            if (status == 1) {

                ContactRecord acct = (ContactRecord) accountSettings;

                // A missing host or a port of zero or less counts as unset; incoming is checked
                // first, so if both are missing the SMTP-only message is shown.
                if ((acct.incomingHost == null || acct.incomingHost.length() == 0) ||
                        acct.incomingPort <= 0) {

                    // have smtp only

                    message = "Your outgoing (SMTP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account settings.";

                } else if ((acct.outgoingHost == null || acct.outgoingHost.length() == 0) ||
                        acct.outgoingPort <= 0) {

                    // have pop only

                    message = "Your incoming (POP/IMAP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account settings.";

                } else {

                    message = "Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.";

                    if (smtpMsg != null) {
                        message += "\n" + smtpMsg;
                    }

                }

            } else {

                message = "No email server settings found. Please select 'Advanced' and then select 'POP/IMAP' to enter your incoming account settings and 'SMTP' to enter your outgoing account settings.";

            }

            showAlert((byte) 1, (byte) 1, message);

        } else {

            display.setCurrent(accountForm2);

        }

    }

    // alertType is remembered so the Ok command knows where to continue
    private void showAlert(byte alertType, byte severity, String text) {

        // The screen that was showing is saved so the Ok handler can go back to it.
        lastScreen = display.getCurrent();
        this.alertType = alertType;

        // Severity 1 to 3 gives Info, Warning or Error; any other value gives Alert.
        String title = severity == 1 ? "Info" : severity == 2 ? "Warning"
                : severity == 3 ? "Error" : "Alert";

        alertForm = new Form(title);
        alertForm.append(text);
        alertForm.addCommand(okCommand);
        alertForm.setCommandListener(this);

        display.setCurrent(alertForm);

    }

    private EmailAddress readAddress() throws IOException {

        String emName = serverRequest.readString();
        String emaddress = serverRequest.readString();

        // Server addresses get id -1 and an empty third field.
        return new EmailAddress(-1, emName, emaddress, "");

    }

    private boolean isSelectedIndex(int index) {
        if (homeList.getSelectedIndex() == index) {
            return true;
        }
        return false;
    }

    private MessageSummary readMessage(int accountIndex) throws IOException {

        MessageSummary message = new MessageSummary();

        message.accountIndex = accountIndex;
        message.messageNumber = serverRequest.readInt();

        message.title = serverRequest.readString();

        // a message number of -1 marks a folder entry
        if (message.messageNumber == -1) {

            message.unreadCount = serverRequest.readInt();

        }

        message.unread = serverRequest.readBoolean();
        message.folderName = serverRequest.readString();

        if (message.messageNumber == -1) {

            message.folderPath = serverRequest.readString();

            message.from = null;
            message.recipients = null;
            message.info = null;
            message.preview = null;

        } else {

            message.from = readAddress();

            int numberOfEmails = serverRequest.readInt();

            // A negative count is rejected; ending the read with IOException puts the caller into
            // its end-of-data path.
            if (numberOfEmails < 0) {
                throw new IOException("Invalid recipient count");
            }

            Vector recipientList = new Vector();

            for (int i = 0; i < numberOfEmails; i++) {
                recipientList.addElement(readAddress());
            }

            EmailAddress[] addresses = new EmailAddress[recipientList.size()];
            recipientList.copyInto(addresses);

            message.recipients = addresses;

            message.info = serverRequest.readString();
            message.preview = serverRequest.readString();

        }

        return message;

    }

    private void loadMessages(String readHeader) {

        Vector currentMessages = (Vector) attachmentQueue.lastElement();

        try {

            // Every server-driven loop here reads until readInt/readString throws IOException;
            // that exception is the normal end-of-data signal, not only an error, so the catch
            // block does the final screen update.
            while (true) {

                int value = serverRequest.readInt();

                // A non-negative value is the account index of the message record that follows;
                // readMessage then consumes the whole record, so the stream stays aligned.
                if (value >= 0) {

                    MessageSummary message = readMessage(value);
                    currentMessages.addElement(message);

                    // Passing accountSelector2 as found appends just the newest entry (start =
                    // size-1). On the first message accountSelector2 is still null, so the whole
                    // list is built and shown instead.
                    showMessageList(-1, -1, accountSelector2, List.IMPLICIT, null, null, true);

                    if (accountSelector2 != null) {

                        // busy makes the Stop command and ticker get added once per load, not once
                        // per message; startLoadingMessages resets it.
                        if (!busy) {

                            accountSelector2.addCommand(stopCommand);
                            accountSelector2.setTicker(new Ticker(readHeader));
                            busy = true;

                        }

                    }

                } else { // a negative index is followed by an error report for one account

                    // When home row 8 is selected the error record is not read here; the next
                    // readInt then parses its fields as ordinary data.
                    if (!isSelectedIndex(8)) {

                        String accountName = formatEntry(accounts.elementAt(
                                serverRequest.readInt()), false);

                        StringBuffer sb = new StringBuffer();

                        sb.append(serverRequest.readString()).append(" '").
                                append(accountName).append("'");
                        showAlert((byte) 103, (byte) 3, sb.toString());

                        return;

                    }

                }

            }

        } catch (IOException e) {

            if (accountSelector2 != null) {
                accountSelector2.removeCommand(stopCommand);
                accountSelector2.setTicker(null);
            }

            // An empty result pops the Vector pushed by startLoadingMessages, so attachmentQueue
            // only keeps lists that have at least one entry.
            if (accountSelector2 == null || accountSelector2.size() == 0) {

                attachmentQueue.removeElement(currentMessages);
                showAlert((byte) 3, (byte) 1, "No more messages");

            } else { // show a partial list

                display.setCurrent(accountSelector2);

            }

        }

    }

    private void startLoadingMessages(String readHeader) {

        busy = false;

        // Each load pushes a new Vector onto attachmentQueue; loadMessages always fills the last
        // one. accountSelector2 is cleared so the first message builds a fresh List.
        attachmentQueue.addElement(new Vector());
        accountSelector2 = null;

        loadMessages(readHeader);
    }

    private void showMessageList(int folseq, int current, List found, int type, Command cmd, Vector toFilter, boolean summaryHeader) {

        // With no message lists left, fall back to the screen that started the view: the search
        // screens when home row 8 is selected, else the account selector or home list.
        if (attachmentQueue == null || attachmentQueue.size() == 0) {

            if (isSelectedIndex(8)) {

                if (accountsPicker != null) {
                    display.setCurrent(accountsPicker);
                } else {
                    display.setCurrent(searchForm);
                }

            } else {

                if (accountSelector != null) {
                    display.setCurrent(accountSelector);
                } else {
                    display.setCurrent(homeList);
                }

            }

            return;

        }

        Vector v;

        // folseq -1 means the newest list; contactCount records which list is shown so
        // deleteSelected edits the same Vector.
        if (folseq == -1) {

            v = (Vector) attachmentQueue.lastElement();
            contactCount = attachmentQueue.lastIndexOf(v);

        } else {

            v = (Vector) attachmentQueue.elementAt(folseq);
            contactCount = folseq;

        }

        MessageSummary message = null;

        List list;
        int start, end;
        boolean multiple;

        if (found == null) {

            String eclazz = null;

            if (cmd != null) {

                eclazz = cmd.getLabel();

            } else {

                if (isSelectedIndex(8)) {

                	eclazz = "Search Results";

                } else {

	                if (v != null && v.size() > 0) {
	                    message = (MessageSummary) v.elementAt(0);
	                }

                    int numSelected = countSelected(accountSelector);

                    // Use the folder name as title when at most one account is selected or when
                    // this is a nested list (more than one list on the queue).
                    if ((numSelected <= 1 || attachmentQueue != null &&
                            attachmentQueue.size() > 1) && message != null) {

                        eclazz = message.folderName;

                    }

                	if (eclazz == null || eclazz.length() == 0) {

                        if (numSelected <= 1) {

                           // accountIndex equal to accounts.size() passes this check but elementAt
                           // then throws ArrayIndexOutOfBoundsException.
                           if (message != null && message.accountIndex <= accounts.size()) {

                                eclazz = formatEntry(accounts.elementAt(message.accountIndex), false

                                );

                           }

                        }

                	}

                	if (eclazz == null || eclazz.length() == 0) {

                        eclazz = "Message Summary";

                	}

                }

            }

            list = accountSelector2 = new List(eclazz, type);
            accountSelector2.setFitPolicy(List.TEXT_WRAP_ON);

            start = 0;
            end = v.size();

            // multiple decides whether appendRecipient adds account labels; when false it is
            // computed by scanning for a second distinct accountIndex, e.g. indexes 0,0,1 stop at
            // i = 2 so multiple is true.
            if (summaryHeader) {
                multiple = multipleSelection;
            } else {
            	int i = 0;
                int account = -1;

                // multiple is set when the messages belong to more than one account
                for ( ; i < end; i++) {

                    message = (MessageSummary) v.elementAt(i);

                    if (i == 0) {
                        account = message.accountIndex;
                    } else if (account != message.accountIndex) {
                        break;
                    }

                }

                if (i == end) {
                    multiple = false;
                } else {
                    multiple = true;
                }

            }

        } else {

            list = found;
            // Incremental mode: only the last entry of v is appended to the existing list.
            start = v.size() - 1;
            end = v.size();
            multiple = multipleSelection;

        }

        // selectedIndexes maps a row number n to the position i in v; rows are filtered, so n can
        // be smaller than i. Size end-start+1 leaves one slot spare.
        if (cmd != null) selectedIndexes = new int[end - start + 1];

        for (int i = start; i < end; i++) {

            message = (MessageSummary) v.elementAt(i);

            // With a command set, folder entries are skipped, and Mark as read / Mark as unread
            // show only messages whose state they would change.
            if (message.messageNumber != -1 || cmd == null) {
                if (cmd != markReadCommand ||
                        message.unread) {
                    if (cmd != markUnreadCommand ||
                            !message.unread) {
                        ContactRecord acct = (ContactRecord) accounts.
                                elementAt(message.accountIndex);

                        StringBuffer msgBuffer = new StringBuffer();
                        // summaryFields is a bit mask choosing which lines form the row: 1 sender,
                        // 2 title, 4 preview; e.g. 3 shows sender and title.
                        int msgSelection = acct.summaryFields;

                        if (message.messageNumber == -1) {
                            if (message.title != null &&
                                    message.title.length() != 0) {
                                msgBuffer.append(message.title);
                                if (message.unread) {
                                    msgBuffer.append(" (").append(message.unreadCount).
                                            append(")");
                                }
                                appendRecipient(multiple, msgBuffer, acct, false,
                                                true, false);
                            }
                        } else {

                            ContactRecord eventually = acct;
                            int at = msgSelection;
                            MessageSummary ceil = message;
                            StringBuffer haveFolders = msgBuffer;
                            boolean all = multiple;
                            PicoMail t = this;

                            // smiley carries appendRecipient's result into the next call so each
                            // line can depend on what the previous one appended.
                            boolean smiley = false;

                            // bit 1: sender line
                            if ((at & 1) == 1) {
                                if (ceil.from.name != null &&
                                        ceil.from.name.length() != 0) {
                                    haveFolders.append(ceil.from.name).append("\n");
                                } else {
                                    haveFolders.append(ceil.from.address).append("\n");
                                }
                                smiley = t.appendRecipient(all, haveFolders,
                                    eventually, false, false,
                                    true);
                            }

                            // bit 2: title line
                            if ((at & 2) == 2) {
                                haveFolders.append(ceil.title).append(" \n");
                                smiley = t.appendRecipient(all, haveFolders,
                                    eventually, smiley, false,
                                    true);
                            }

                            // bit 4: preview line
                            if ((at & 4) == 4 && ceil.preview != null && ceil.preview.length() != 0) {
                                haveFolders.append(ceil.preview).append(" \n");
                                smiley = t.appendRecipient(all, haveFolders,
                                        eventually, smiley, false,
                                        true);
                            }

                            t.appendRecipient(all, haveFolders, eventually, smiley, false, true);

                            if (ceil.info != null && ceil.info.length() != 0) {
                                haveFolders.append(ceil.info).append("\n");
                            }

                        }

                        Image icon;

                        if (message.messageNumber == -1) {
                            icon = folderIcon;
                        } else {
                            if (message.unread) {
                                icon = sendIcon;
                            } else {
                                icon = mailIcon;
                            }
                        }

                        int n = list.append(msgBuffer.toString(), icon);

                        if (cmd != null) {
                            selectedIndexes[n] = i;
                        }

                        // Bold marks unread rows unless bit 1 of viewState.flags is set.
                        if (message.unread &&
                            (viewState.flags & 1) == 0) {
                            list.setFont(n, boldFont);
                        }

                        // current selects the row to highlight: a row number without a command, a
                        // position in v with one, because rows are then filtered.
                        if (current != -1) {

                            if (cmd == null) {
                                if (current == n) {
                                    list.setSelectedIndex(n, true);
                                }
                            } else {
                                if (selectedIndexes[n] == current) {
                                    list.setSelectedIndex(n, true);
                                }
                            }

                        }

                    }
                }
            }

        }
        if (found == null) {

            accountSelector2.setCommandListener(this);

            if (type == List.MULTIPLE) {

                accountSelector2.addCommand(doneCommand);
                accountSelector2.addCommand(cancelCommand);

            } else {

                accountSelector2.addCommand(selectCommand);
                accountSelector2.addCommand(backCommand);

                accountSelector2.addCommand(deleteCommand);

                accountSelector2.addCommand(replyCommand);
                accountSelector2.addCommand(replyAllCommand);
                accountSelector2.addCommand(forwardCommand);
                accountSelector2.addCommand(detailsCommand);

                accountSelector2.addCommand(markReadCommand);
                accountSelector2.addCommand(markUnreadCommand);

                // Next is offered only when home row 0 is selected.
                if (isSelectedIndex(0)) {

                    accountSelector2.addCommand(nextCommand);

                }

            }

            display.setCurrent(accountSelector2);

        }

    }

    private void showDetails() {
        composeForm = new Form("Details");
        composeForm.setCommandListener(this);
        composeForm.addCommand(okCommand);

        try {
            // The reply holds a count followed by that many label/value pairs; a short stream just
            // shows the pairs read so far.
            int pairs = serverRequest.readInt();
            for (int i = 0; i < pairs; i++) {
                composeForm.append(serverRequest.readString() + ": " +
                                   serverRequest.readString() + "\n");
            }
        }
        catch (IOException e) {}

        display.setCurrent(composeForm);
    }

    private void toggleSelectedRead() {

        try {

            while (true) {

                int index = serverRequest.readInt();

                // Indexes come from the server, so any outside selectedIndexes are skipped rather
                // than allowed to throw.
                if (index < 0 || index >= selectedIndexes.length) {
                    continue;
                }

                // getEntry is given the position in v mapped from the row number.
                MessageSummary message = getEntry(selectedIndexes[index]);

                message.unread = !message.unread;

            }

        } catch (IOException e) {

            showMessageList(-1, -1, null, List.IMPLICIT, null, null, false);

        }

    }

    private void deleteSelected() {

        Vector messages = (Vector) attachmentQueue.
                elementAt(contactCount);

        // Chosen rows are first overwritten with a unique marker and removed afterwards, so
        // removals do not shift positions that later indexes from the server still point at.
        Object delete = new Object();

        try {

            while (true) {

                int index = serverRequest.readInt();

                if (index < 0 || index >= selectedIndexes.length ||
                        selectedIndexes[index] < 0 ||
                        selectedIndexes[index] >= messages.size()) {
                    continue;
                }

                messages.setElementAt(delete,
                                         selectedIndexes[index]);

            }

        } catch (IOException e) {

            // Removal runs backwards so removing one element does not move the ones still to be
            // checked.
            for (int i = messages.size() - 1; i >= 0; i--) {

                if (messages.elementAt(i) == delete) {
                    messages.removeElementAt(i);
                }

            }

            display.setCurrent(homeList);

        }

    }

    private void showCookieNames() {

        attachList = new List("Cookie names for: " + contactList.getString(contactList.getSelectedIndex()), List.IMPLICIT);

        try {

            while (true) {

                attachList.append(serverRequest.readString(), null);

            }

        } catch (IOException e) {

            if (attachList.size() == 0) {

                showAlert((byte) 124, (byte) 1, "No cookies found");

            } else {

                attachList.addCommand(deleteCommand);
                attachList.addCommand(deleteAllCommand);
                attachList.addCommand(detailsCommand);
                attachList.addCommand(backCommand);
                attachList.setCommandListener(this);

                display.setCurrent(attachList);

            }

        }

    }

    private void showCookieDomains() {

        contactList = new List("Cookie domains", List.IMPLICIT);

        try {

            while (true) {

                String domain = serverRequest.readString();
                // Empty or null domains are dropped, so an all-empty reply shows the "No cookies
                // found" alert.
                if (domain != null && domain.length() != 0) {
                    contactList.append(domain, null);
                }

            }

        } catch (IOException e) {

            if (contactList.size() == 0) {

                showAlert((byte) 123, (byte) 1, "No cookies found");

            } else {

                contactList.addCommand(deleteAllCommand);
                contactList.addCommand(openCommand);
                contactList.addCommand(backCommand);
                contactList.setCommandListener(this);

                display.setCurrent(contactList);

            }

        }

    }

    private void showAuthRealms() {

        accountSelectList = new List("Basic Authentication Realms", List.IMPLICIT);

        try {

            while (true) {

                accountSelectList.append(serverRequest.readString(), null);

            }

        } catch (IOException e) {

            if (accountSelectList.size() == 0) {

                showAlert((byte) -126, (byte) 1, "No basic authentication realms found");

            } else {

                accountSelectList.addCommand(deleteCommand);
                accountSelectList.addCommand(deleteAllCommand);
                accountSelectList.addCommand(detailsCommand);
                accountSelectList.addCommand(backCommand);
                accountSelectList.setCommandListener(this);

                display.setCurrent(accountSelectList);

            }

        }

    }

    private void showCookieDetails() {

        mainForm = new Form("Cookie details");

        try {

            while (true) {

                String domain = serverRequest.readString();
                String value = serverRequest.readString();

                StringItem item = new StringItem(null, domain + ": ");
                item.setFont(boldFont);
                mainForm.append(item);

                mainForm.append(value + "\n");

            }

        } catch (IOException e) {

            mainForm.addCommand(deleteCommand);
            mainForm.addCommand(backCommand);
            mainForm.setCommandListener(this);

            display.setCurrent(mainForm);

        }

    }

    private void appendCookieField(String label) throws IOException {

        String value = serverRequest.readString();

        StringItem item = new StringItem(null, label + ": ");
        item.setFont(boldFont);
        basicAuthForm.append(item);

        basicAuthForm.append(value + "\n");

    }

    private void showBasicAuthDetails() {

        basicAuthForm = new Form("Basic Authentication details");

        try {

            // Each record is three strings: realm, username, password; a stream ending mid-record
            // leaves a partial record on the form.
            while (true) {

                appendCookieField("Realm");

                appendCookieField("Username");

                appendCookieField("Password");

            }

        } catch (IOException e) {

            basicAuthForm.addCommand(deleteCommand);
            basicAuthForm.addCommand(backCommand);
            basicAuthForm.setCommandListener(this);

            display.setCurrent(basicAuthForm);

        }

    }

}
