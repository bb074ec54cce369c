package com.weldatec.picomail;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet entry point that also serves as the listener for every screen it builds, so command, item
 * and state events from all lists and forms arrive here and are told apart by comparing the
 * Command and Displayable.
 */
public class PicoMail extends MIDlet implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    static Display display;
    private List attachmentList;
    private List folderList;
    private Displayable currentDisplayable;
    private List contactList;
    private List attachList;
    private Form mainForm;
    private int currentIndex;
    private List accountSelectList;
    private Session session;
    private String draftName;
    private String answerUid;
    private Form confirmForm;
    private Form searchForm;
    private Vector attachments;
    private List homeList = null;
    private List accountsList = null;
    private List bookmarksList;
    private List accountSelector;
    private List accountSelector2;
    private List accountsPicker;
    private List bookmarkMenuList;
    private int replyFlag;
    private List fromList;
    private List ccList;
    private List bccList;
    private List toList;
    private TextBox bodyBox;
    private TextBox subjectBox;
    private Displayable previousScreen;
    private Displayable nextScreen;
    private Vector accounts = new Vector();
    private Vector contacts = new Vector();
    private Form accountForm2 = null;
    private Form advancedSettingsForm = null;
    private byte alertType;
    private Displayable lastScreen;
    private static boolean multipleSelection;
    private static int retryCount;
    private static int draftRecordId;
    private static Command currentCommand;

    private static Command searchCommand = new Command("Search", Command.SCREEN, 2);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    static final Command okCommand = new Command("Ok", Command.OK, 2);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command newAccountCommand = new Command("New Account", Command.SCREEN, 10);
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 10);
    private static Command selectAllCommand = new Command("Select All", Command.SCREEN, 11);
    private static Command unselectAllCommand = new Command("Unselect All", Command.SCREEN, 12);
    private static Command azCommand = new Command("A-Z", Command.SCREEN, 13);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);

    private ServerRequest reader = null;
    private Object accountSettings;
    private Vector entries;
    private String storeName;
    private Command lastCommand;

    public static ViewState settings;
    public static String versionText = null;
    public static String vendorText = null;
    public static String platformText = null;
    public static String localeText = null;
    public static String deviceText = null;
    public static String profileText = null;

    private com.weldatec.filebrowser.FileBrowser actionHandler = null;

    /**
     * Handles the generic list commands. cancelCommand and selectAllCommand cast the Displayable
     * to List, so they must only ever be attached to List screens.
     */
    private void handleCommand(Command c, Displayable d) {
        if (c == azCommand) {
            // Remembers the screen that opened the letter menu so a later selection or Back can
            // return to it.
            nextScreen = display.getCurrent();
            bookmarkMenuList = new List("A-Z", List.IMPLICIT);
            bookmarkMenuList.setCommandListener(this);
            bookmarkMenuList.addCommand(backCommand);
            bookmarkMenuList.addCommand(selectCommand);
            String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuffer l = new StringBuffer();
            int n = s.length();
            // matchNext reads retryCount, so it is reset before the first letter is tested.
            retryCount = 0;
            // Only letters for which matchNext succeeds are listed, so the A-Z menu can be shorter
            // than 26 entries or even empty.
            for (int i = 0; i < n; i++) {
                // The buffer is reused for each letter and cleared so it always holds exactly one
                // character.
                l.setLength(0);
                l.append(s.charAt(i));
                if (matchNext(l.toString())) {
                    bookmarkMenuList.append(l.toString(), null);
                }
            }

            display.setCurrent(bookmarkMenuList);
        }
        else if (c == cancelCommand) {
            List l = (List) d;
            // Cancel puts back the selection the list had before editing, so choices made on this
            // visit are discarded before returning.
            restoreSelection(l);
            display.setCurrent(previousScreen);
        }
        else if (c == okCommand) {
            display.setCurrent(previousScreen);
        } else if (c == newContactCommand) {
            // The edit form is shared by accounts and contacts. entries and storeName tell it
            // which vector and record store to use, and a null accountSettings means a new entry
            // rather than an edit.
            entries = contacts;
            storeName = "c";
            accountSettings = null;
            lastCommand = newContactCommand;
            accountsList = (List) d;
            showEditForm(previousScreen, d);
        } else if (c == selectAllCommand || c == unselectAllCommand) {
            boolean selected = c == selectAllCommand;
            List l = (List) d;
            // Every row gets the same selected state, so the loop order has no effect on the
            // result.
            for (int i = l.size() - 1; i >= 0; i--) {
                l.setSelectedIndex(i, selected);
            }
        }
    }

    /**
     * Decides where to go after an alert is dismissed, based on the code stored in alertType when
     * the alert was shown. Any code not listed here falls back to lastScreen.
     */
    private void navigateByCode() {
        if (alertType == -114) {
            display.setCurrent(accountsList);
        }
        else if (alertType == -119) {
            display.setCurrent(accountSelector2);
        }
        else if (alertType == -125) {
            // Removes the row that was just handled. Once the list is empty, the advanced settings
            // form is shown instead of an empty list.
            accountSelectList.delete(accountSelectList.getSelectedIndex());
            if (accountSelectList.size() > 0) {
                display.setCurrent(accountSelectList);
            } else {
                display.setCurrent(advancedSettingsForm);
            }
        }
        else if (alertType == -123) {
            display.setCurrent(advancedSettingsForm);
        }
        else if (alertType == -124 || alertType == -122) {
            display.setCurrent(accountSelectList);
        }
        else if (alertType == -127 || alertType == -120 || alertType == -112) {
            // Returns to the screen on top of the attachments stack. lastElement throws if the
            // stack is empty, so these codes must only be used while a screen is pushed.
            ScreenState s = (ScreenState) attachments.lastElement();
            display.setCurrent(s.screen);
        }
        else if (alertType == 125 || alertType == 126) {
            // Code 125 first removes the selected attachment row, while 126 keeps it. In both
            // cases, an empty attachment list also removes the selected contact row.
            if (alertType == 125) {
                attachList.delete(attachList.getSelectedIndex());
            }
            if (attachList.size() > 0) {
                display.setCurrent(attachList);
            } else {
                contactList.delete(contactList.getSelectedIndex());
                if (contactList.size() > 0) {
                    display.setCurrent(contactList);
                } else {
                    display.setCurrent(advancedSettingsForm);
                }
            }
        }
        else if (alertType == 127) {
            if (currentIndex == 2) {
                contactList.delete(contactList.getSelectedIndex());
                if (contactList.size() > 0) {
                    display.setCurrent(contactList);
                } else {
                    display.setCurrent(advancedSettingsForm);
                }
            } else {
                display.setCurrent(advancedSettingsForm);
            }
        }
        else if (alertType == -128) {
            display.setCurrent(contactList);
        }
        else if (alertType == 123 || alertType == -126) {
            display.setCurrent(advancedSettingsForm);
        }
        else if (alertType == 124) {
            display.setCurrent(contactList);
        }
        else if (alertType == 121) {
            display.setCurrent(bookmarksList);
        }
        else if (alertType == 118) {
            display.setCurrent(accountSelector);
        }
        else if (alertType == 116 || alertType == -121) {
            display.setCurrent(lastScreen);
        }
        else if (alertType == 3 || alertType == 114) {
            showMessageList(-1,-1,null,3,null,null,false);
        }
        else if (alertType == 120 || alertType == 1 || alertType == 115) {
            display.setCurrent(accountForm2);
        }
        else if (alertType == 100) { // no search term in search
            display.setCurrent(searchForm);
        }
        else if (alertType == 101 || alertType == 106) {
            display.setCurrent(homeList);
        }
        else if (alertType == 102) { // no accounts to search in search
            display.setCurrent(accountsPicker);
        }
        else if (alertType == 103) {
            loadMessages((String) null);
        }
        else if (alertType == 104) {
            saveAndReturn();
        }
        else if (alertType == 105) { // redisplay advanced settings
            commandAction(PicoMail.advancedCommand, accountForm2);
        }
        else if (alertType == 117 || alertType == 119 || alertType == 122) {
            ScreenState s = (ScreenState) attachments.lastElement();
            display.setCurrent(s.screen);
        }
        else if (alertType == 108) {
            display.setCurrent(subjectBox);
        }
        else if (alertType == 109) {
            display.setCurrent(bodyBox);
        } else if (alertType == 110 || alertType == 112 || alertType == 113 || alertType == -117 || alertType == -116 || alertType == -115) {
            display.setCurrent(previousScreen);
        } else if (alertType == 111) {
            // If any of the listed rows in the selected-index check is set, control returns home.
            // Otherwise the pending attachments are cleared and the second account selector is
            // shown again.
            if (isSelectedIndex(1) || isSelectedIndex(13) || isSelectedIndex(12) || isSelectedIndex(14) || isSelectedIndex(11) || isSelectedIndex(2)) {
                display.setCurrent(homeList);
            } else {
                resetAttachments();
                display.setCurrent(accountSelector2);
            }
        }
        else {
            display.setCurrent(lastScreen);
        }
    }

    /**
     * Next stores the chosen accounts in settings, then queues one request naming each selected
     * account and starts the reader.
     */
    private void sendSelected(Command c) {
        if (c == backCommand) {
            display.setCurrent(homeList);
        } else if (c == nextCommand) {
            int numAccounts = countSelected(accountSelector);
            if (numAccounts == 0) {
                showAlert((byte) 118, (byte) 3, "No accounts selected.");
                return;
            }
            // remember the selected accounts
            settings.selectedAccountCount = countSelected(accountSelector);
            settings.selectedAccounts = new int[settings.selectedAccountCount];
            int selectedCount = 0;
            for (int i = 0; i < accountSelector.size() && selectedCount < settings.selectedAccountCount; i++) {
                if (accountSelector.isSelected(i)) {
                    settings.selectedAccounts[selectedCount++] = i;
                }
            }
            // If the selection changed between counting and copying, the partial array is dropped
            // so the stored count always equals the array length.
            if (selectedCount != settings.selectedAccountCount) {
                settings.selectedAccounts = null;
                settings.selectedAccountCount = 0;
            }
            saveSettings();

            createSender((byte) 3, true, false, (byte) 0);
            // The request starts with the number of accounts, followed by one block per account.
            // Each block ends with -1 and an empty string.
            queueInt(numAccounts);
            if (numAccounts > 1) {
                multipleSelection = true;
            } else {
                multipleSelection = false;
            }
            // This loop runs over accounts.size() and queries accountSelector by the same index,
            // so the selector rows must line up one-to-one with accounts.
            for (int i = 0; i < accounts.size(); i++) {
                if (accountSelector.isSelected(i)) {
                    sendEntry(i);
                    queueInt(-1);
                    queueString("");
                }
            }
            reader.start();
        }
    }

    private void openAttachmentPicker() {
        if (actionHandler == null) {
            showAlert((byte) -121, (byte) 1, "This phone does not allow access to the filesystem."
                    + "Attachment of local files is disabled.");
        } else {
            display.setCurrent(attachmentList);
        }
    }

    /**
     * Returns null for an out-of-range index, which also covers -1 from an empty list.
     */
    private String getAccountName(int index) {
        if (0 <= index && index < accounts.size()) {
            return ((EmailAddress) accounts.elementAt(index)).address;
        }
        return null;
    }

    /**
     * Writes a count followed by exactly that many strings. Padding with empty strings keeps the
     * record readable even if the selection shrinks while the strings are written.
     */
    private void writeSelectedList(DataOutputStream o, List l) {
        try {
            int n = countSelected(l);
            o.writeInt(n);
            int k = 0;
            for (int i = 0, limit = l.size(); i < limit; i++) {
                if (l.isSelected(i)) {
                    o.writeUTF(l.getString(i));
                    k++;
                }
            }
            while (k < n) {
                o.writeUTF("");
                k++;
            }
        } catch (Throwable t) {
            // Any failure is rethrown unchecked, so saveDraftRecord's IOException handler never
            // sees errors raised here.
            throw sneakyThrow(t);
        }
    }

    /**
     * Record layout: from-address, the to, cc and bcc lists, subject, body, then an attachment
     * count and names. A reader must consume the fields in this same order.
     */
    private boolean saveDraftRecord() {
        ByteArrayOutputStream boss = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(boss);
        boolean result = true;
        try {
            String text = null;
            String accountName;
            if (countSelected(fromList) > 0) {
                accountName = getAccountName(fromList.getSelectedIndex());
            }
            else {
                accountName = getAccountName(0);
            }
            // writeUTF needs a non-null string, so a missing account is stored as empty.
            if (accountName == null || accountName.length() == 0) {
                accountName = "";
            }
            o.writeUTF(accountName);

            writeSelectedList(o, toList);
            writeSelectedList(o, ccList);
            writeSelectedList(o, bccList);

            if (isEmpty(subjectBox)) {
                o.writeUTF("");
            }
            else {
                o.writeUTF(subjectBox.getString());
            }
            if (isEmpty(bodyBox)) {
                o.writeUTF("");
            }
            else {
                o.writeUTF(bodyBox.getString());
            }
            if(attachmentList != null && attachmentList.size() != 0) {
                o.writeInt(attachmentList.size());
                for (int i = 0; i < attachmentList.size(); i++) {
                	o.writeUTF(attachmentList.getString(i));
                }
            }
            else{ //writes the attachment list size of 0
            	o.writeInt(0);
            }
            o.flush();
        }
        catch (IOException e) {
            result = false;
        }
        if (result){
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("d", true);
                byte[] buf = boss.toByteArray();

                // draftRecordId of -1 means this draft has no record yet. After addRecord, later
                // saves overwrite the same record.
                if(draftRecordId == -1) {
                    draftRecordId = rs.addRecord(buf, 0, buf.length);
                }
                else {
                    try{
                    	// If the stored id no longer exists, a new record is added and its id
                    	// replaces the old one.
                    	rs.setRecord(draftRecordId, buf, 0, buf.length);
                    }catch(InvalidRecordIDException ie){
                    	//if the draft record id is invalid (i.e, not available anymore),
                    	//add it as a new record
                        draftRecordId = rs.addRecord(buf, 0, buf.length);
                    }
                }
            } catch (RecordStoreException rsee) {
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException rsee) {
                    // can't do much about it
                }
            }
        }

        return result;
    }

    private void saveOrUpdateDraft() {
        // Save shows a status alert and stays on the composer. Any other command saves and goes
        // home, with an alert only if the save fails.
        if (currentCommand == saveCommand) {
            // Checked before saving, because a successful save changes draftRecordId from -1.
            boolean newMsg = draftRecordId == -1;
            boolean saved = saveDraftRecord();
            if (!saved) {
                showAlert((byte) -117, (byte) 3, "Failed to save this draft");
            }
            else if (newMsg) {
                showAlert((byte) -116, (byte) 1, "Successfully saved message as draft");
            }
            else {
                showAlert((byte) -115, (byte) 1, "Successfully updated message draft");
            }
        }
        else {
            boolean saved = saveDraftRecord();
            if (saved) {
                display.setCurrent(homeList);
            }
            else {
                previousScreen = display.getCurrent();
                showAlert((byte) -117, (byte) 3, "Failed to save this draft");
            }
        }
    }

    private void confirmSaveDraft() {
        previousScreen = display.getCurrent();
        // A reply or forward is not kept with the draft, so the user must confirm before it is
        // saved.
        if (replyFlag > 0) {
            showConfirm((byte) 7, "The original reply-to or forwarded email message will not be sent as part of this message if it is saved now and sent later through the 'Drafts' menu item, proceed?");
        }
        else {
            saveOrUpdateDraft();
        }
    }

    private void handleSearchCommand(Command c) {
        if (c == backCommand) {
            display.setCurrent(homeList);
        } else if (c == nextCommand) {
            String term = ((TextField) searchForm.get(0)).getString();
            if (term == null || term.trim().length() == 0) {
                showAlert((byte) 100, (byte) 3, "Enter at least one search word");
            } else if (accounts.size() == 1) {
                accountsPicker = null;
                submitForm();
            } else {
                accountsPicker = new List("Accounts to Search", List.MULTIPLE);
                // One row per account, in the same order as accounts.
                populateList(accountsPicker, accounts, (Vector) null);
                accountsPicker.addCommand(backCommand);
                accountsPicker.addCommand(searchCommand);
                accountsPicker.setCommandListener(this);
                display.setCurrent(accountsPicker);
            }
        }
    }

    private void handleAccountSearchCommand(Command c) {
        if (c == backCommand) {
            display.setCurrent(searchForm);
        }
        else if (c == searchCommand) {
            int numAccounts = countSelected(accountsPicker);
            if (numAccounts == 0) {
                showAlert((byte) 102, (byte) 3, "Select at least one account to search");
            } else {
                submitForm();
            }
        }
    }
}
