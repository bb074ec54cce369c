package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    static Display display;
    private Vector accounts = new Vector();
    private Vector contacts = new Vector();
    private Vector attachments2;
    private AccountConfig currentAccount2;
    private List toList;
    private int contactCount;
    private Vector attachmentQueue;

    /**
     * Reads every record of store "a" (accounts, as AccountConfig) or "c" (contacts, as
     * EmailAddress) into the matching vector, in the order set by this object's compare method. A
     * missing store or any read error stops loading silently, keeping the entries read so far.
     */
    private void loadRecords(boolean accountsMode) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        String storeName = accountsMode ? "a" : "c";
        
        try {
            // createIfNecessary is false, so on first run this throws and both vectors stay empty.
            rs = RecordStore.openRecordStore(storeName, false);
            re = rs.enumerateRecords(null, this, false);
            
            while (re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] data = rs.getRecord(recId);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                
                EmailAddress addr = null;
                Vector targetList = null;
                
                if (accountsMode) {
                    addr = new AccountConfig();
                    targetList = accounts;
                } else {
                    addr = new EmailAddress();
                    targetList = contacts;
                }
                
                // The record id is kept so a later save overwrites this record instead of adding a
                // new one.
                addr.recordId = recId;
                addr.displayName = dis.readUTF();
                addr.address = dis.readUTF();
                
                // Field order here must match saveEntry exactly; DataInputStream has no field
                // tags, so any reordering shifts every later field.
                if (accountsMode) {
                    AccountConfig acc = (AccountConfig) addr;
                    acc.accountType = dis.readByte();
                    acc.incomingServer = dis.readUTF();
                    acc.incomingPort = dis.readInt();
                    acc.incomingPassword = dis.readUTF();
                    acc.incomingSecurity = dis.readByte();
                    acc.outgoingServer = dis.readUTF();
                    acc.outgoingPort = dis.readInt();
                    acc.accountAddress = dis.readUTF();
                    acc.incomingLogin = dis.readUTF();
                    acc.signature = dis.readUTF();
                    acc.outgoingSecurity = dis.readByte();
                    acc.outgoingAuth = dis.readByte();
                    acc.imapFolder = dis.readUTF();
                    acc.encodingIndex = dis.readByte();
                    acc.protocolCode = dis.readByte();
                    acc.maxMessages = dis.readInt();
                    acc.sendTimeout = dis.readInt();
                    acc.retryCount = dis.readInt();
                    acc.useSsl = dis.readBoolean();
                    acc.authMethod = dis.readByte();
                    
                    // The label and notes fields are the last ones, so a record ending before them
                    // still loads; a missing label falls back to the email address.
                    try { acc.label = dis.readUTF(); } 
                    catch (Exception e) { acc.label = addr.address; }
                    
                    try { acc.notes = dis.readUTF(); } 
                    catch (Exception e) { }
                } else {
                    // A contact record that ends after the address still loads, leaving the phone
                    // unset.
                    try { addr.phone = dis.readUTF(); } 
                    catch (Exception e) { }
                }
                
                targetList.addElement(addr);
            }
        } catch (Exception e) {
            
        } finally {
            // The enumeration is destroyed before the store is closed, and close failures are
            // ignored so loading never throws.
            try {
                if (re != null) re.destroy();
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ignore) { }
        }
    }

    private Form aboutForm = null;
    private List homeList = null;
    private Form accountForm2 = null;
    private Form contactForm = null;
    private Form confirmForm3 = null;
    private List accountsPicker;
    private List accountsList = null;
    private ServerRequest reader = null;
    private int selectedAccountIndex;
    private static boolean multipleSelection;

    // Commands
    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    static final Command okCommand = new Command("Ok", Command.OK, 2);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command addCommand;
    private static Command newAccountCommand = new Command("New Account", Command.SCREEN, 10);
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 10);
    private static Command phoneCommand = new Command("Phone", Command.SCREEN, 11);
    private static Command selectAllCommand = new Command("Select All", Command.SCREEN, 11);
    private static Command unselectAllCommand = new Command("Unselect All", Command.SCREEN, 12);
    private static Command azCommand = new Command("A-Z", Command.SCREEN, 13);
    private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);

    public static String accountName = null;
    public static String userName = null;
    public static String configuration = null;
    public static String advancedLabel = null;
    public static String productName = null;
    public static String statusText = null;

    private static Font normalFont;

    private int fromIndex;
    private ChoiceGroup encodingGroup2;

    private int basicAuthPort;
    private String defaultAccountName;
    private Displayable previousScreen;
    private String charsetName;
    private TextBox subjectBox;
    private List attachmentList;

    private List accountSelectList;
    private List basicAuthList;
    private List accountSelector2;

    private boolean bodyWarned;
    private boolean modified;
    private List folderList;
    private Form searchForm;
    private Form imageForm;
    private List imageList;
    private int defaultFromIndex;
    private boolean[] selectedFlags;
    private Displayable pausedDisplayable = null;
    private Form basicAuthForm;
    private Form settingsForm;
    private int imapEndIndex;
    private List fromList;
    private Object accountSettings;
    private List ccList;
    private Vector ccAddresses;
    private Vector bccAddresses;
    private List bccList;
    private TextBox bodyBox;
    private ChoiceGroup encodingGroup;
    private TextField imapStartFolder;
    private Vector entries;
    private String listTitle;
    private String storeName;
    private Command lastCommand;
    public static Options settings;
    private Displayable alertScreen;
    private Displayable lastScreen;
    private Mailbox mailbox;
    private Displayable backScreen;
    private List accountList;

    static private void shutdown() {
        saveSettings();
    }

    public void startApp() {
        // On resume after pauseApp the screen that was showing comes back instead of the about
        // form.
        if (pausedDisplayable != null) {
            Display.getDisplay(this).setCurrent(pausedDisplayable);
            return;
        }

        // Bit 1 of initFlags marks the one-time font probe as done; it is set before probing so a
        // failure is not retried on every start.
        if ((settings.initFlags & 1) == 0) {
            settings.initFlags |= 1;
            // First run: check whether list element fonts work on this device
            try {
                // The probe list is made current and given a font on its first element; an
                // IndexOutOfBoundsException here records bit 1 in initFailures, and other code can
                // use that bit to skip setting fonts.
                List probe = new List("", List.IMPLICIT);
                display.setCurrent(probe);
                probe.setFont(probe.append("", null), normalFont);
                probe.append("", null);
            } catch (IndexOutOfBoundsException e) {
                settings.initFailures |= 1;
            }
            // Saved right away so the probe result survives even if the app is killed before
            // destroyApp.
            saveSettings();
        }

        Display.getDisplay(this).setCurrent(aboutForm);
    }

    public void pauseApp() {
        pausedDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        saveSettings();
    }

    private static String formatEntry(Object obj, boolean showPhone) {
        EmailAddress entry = (EmailAddress) obj;
        return entry.format(showPhone);
    }

    /**
     * Rebuilds the list screen from whichever vector entries points to; the commands depend on
     * whether that is accounts or contacts.
     */
    private void buildEntryList(boolean detailed) {
        accountsList = new List(listTitle, List.IMPLICIT);
        for (int i = 0; i < entries.size(); i++) {
            accountsList.append(formatEntry(entries.elementAt(i), detailed), null);
        }
        accountsList.addCommand(backCommand);
        accountsList.addCommand(editCommand);
        if (entries == accounts) {
            // addCommand is static and records which "new" command is live, so a later press can
            // tell the account list from the contact list.
            addCommand = newAccountCommand;
        } else {
            addCommand = newContactCommand;
            accountsList.addCommand(phoneCommand);
        }
        accountsList.addCommand(addCommand);
        accountsList.addCommand(deleteCommand);
        accountsList.setCommandListener(this);
    }

    private void createSender(byte op, boolean sync, boolean trans, byte subOp) {
        reader = new ServerRequest(display, this, op, sync, trans, subOp);
    }

    private void queueString(String s) {
        reader.writeString(s);
    }

    private void queueBoolean(boolean b) {
        reader.writeBoolean(b);
    }

    /**
     * Sends an empty string in place of null, since writeString is never handed null from here.
     */
    private void queueText(String s) {
        if (s == null || s.length() == 0) {
            queueString("");
            return;
        }
        queueString(s);
    }

    private void queueByte(byte b) {
        reader.writeByte(b);
    }

    private void queueInt(int v) {
        reader.writeInt(v);
    }

    private byte[] readBytes(int len) {
        return reader.readBytes(len);
    }

    private void startSender() {
        reader.start();
    }

    private void updateSelectionFields() {
        int idx = encodingGroup.getSelectedIndex();
        AccountConfig account = (AccountConfig) accountSettings;
        // Selections 2 and 3 need the encoding group and folder field; they are appended only when
        // moving into that range from outside it, so repeated events do not add them twice.
        if (idx == 2 || idx == 3) {
            if (imapEndIndex != 2 && imapEndIndex != 3) {
                encodingGroup2.setSelectedIndex(account.encodingIndex, true);
                fromIndex = contactForm.append(encodingGroup2);
                contactForm.append(imapStartFolder);
            }
        } else if (fromIndex != -1) {
            // Remove the encoding group and the folder field added above
            contactForm.delete(fromIndex);
            // -1 means the two extra items are not on the form.
            fromIndex = -1;
            contactForm.delete(contactForm.size() - 1);
        }
        imapEndIndex = idx;
    }

    /**
     * Serializes an entry in the same field order loadRecords reads, then overwrites its record or
     * adds one and stores the new id. Write or store errors are swallowed, so the entry may exist
     * only in memory.
     */
    private void saveEntry(EmailAddress entry) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        boolean ok = true;

        try {
            dos.writeUTF(entry.displayName);
            dos.writeUTF(entry.address);
            if (entries == accounts) {
                AccountConfig account = (AccountConfig) entry;
                dos.writeByte(account.accountType);
                dos.writeUTF(account.incomingServer);
                dos.writeInt(account.incomingPort);
                dos.writeUTF(account.incomingPassword);
                dos.writeByte(account.incomingSecurity);
                dos.writeUTF(account.outgoingServer);
                dos.writeInt(account.outgoingPort);
                // For a brand-new account saved straight from the basic form, the account address
                // copies the email address and the login copies the password.
                if (lastCommand == newAccountCommand && confirmForm3 == null) {
                    account.accountAddress = new String(account.address);
                }
                dos.writeUTF(account.accountAddress);
                if (lastCommand == newAccountCommand && confirmForm3 == null) {
                    account.incomingLogin = new String(account.incomingPassword);
                }
                dos.writeUTF(account.incomingLogin);
                dos.writeUTF(account.signature);
                dos.writeByte(account.outgoingSecurity);
                dos.writeByte(account.outgoingAuth);
                dos.writeUTF(account.imapFolder);
                dos.writeByte(account.encodingIndex);
                dos.writeByte(account.protocolCode);
                dos.writeInt(account.maxMessages);
                dos.writeInt(account.sendTimeout);
                dos.writeInt(account.retryCount);
                dos.writeBoolean(account.useSsl);
                dos.writeByte(account.authMethod);
                dos.writeUTF(account.label);
                dos.writeUTF(account.notes);
            } else {
                dos.writeUTF(entry.phone);
            }
        } catch (IOException ioe) {
            ok = false;
        }

        if (ok) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, true);
                byte[] data = bos.toByteArray();
                // recordId -1 marks an entry that has never been stored.
                if (entry.recordId != -1) {
                    rs.setRecord(entry.recordId, data, 0, data.length);
                } else {
                    entry.recordId = rs.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (rs != null) rs.closeRecordStore();
                } catch (RecordStoreException ignore) {}
            }
        }
    }

    private void showEditForm(Displayable backScreen, Displayable alertScreen) {
        this.backScreen = backScreen;
        this.alertScreen = alertScreen;
        boolean isAccount = entries == accounts;
        EmailAddress entry = (EmailAddress) accountSettings;
        String title;
        if (isAccount) {
            title = (lastCommand == editCommand) ? "Edit Account" : "New Account";
        } else {
            title = (lastCommand == editCommand) ? "Edit Contact" : "New Contact";
        }
        accountForm2 = new Form(title);
        String name;
        if (!isAccount) {
            if (lastCommand == editCommand) name = entry.displayName; else name = null;
            accountForm2.append(createTextField("Display name: ", name, 128, 0));
        }
        if (lastCommand == editCommand) name = entry.address; else name = null;
        accountForm2.append(createTextField("Email address: ", name, 128, 1));
        if (isAccount) {
            if (lastCommand == editCommand) {
                name = ((AccountConfig) entry).incomingPassword;
                accountForm2.append(createTextField("Email password: ", name, 128, 65536));
            }
        } else {
            if (lastCommand == editCommand) name = entry.phone; else name = null;
            accountForm2.append(createTextField("Phone number: ", name, 128, 3));
        }
        accountForm2.addCommand(cancelCommand);
        accountForm2.addCommand(saveCommand);
        if (lastCommand == editCommand && isAccount) {
            accountForm2.addCommand(advancedCommand);
        }
        accountForm2.setCommandListener(this);
        display.setCurrent(accountForm2);
    }

    /**
     * Queues one account for the server request. The folder and encoding are sent only for account
     * types 2 and 3, so the reader must use the same test to parse this.
     */
    private void sendEntry(int index) {
        AccountConfig cfg = (AccountConfig) accounts.elementAt(index);
        queueInt(index);
        queueString(cfg.address);
        queueByte(cfg.accountType);
        queueString(cfg.incomingServer);
        queueInt(cfg.incomingPort);
        queueString(cfg.incomingPassword);
        if (cfg.accountType == 2 || cfg.accountType == 3) {
            queueString(cfg.imapFolder);
            queueByte(cfg.encodingIndex);
        }
        queueByte(cfg.protocolCode);
        queueInt(cfg.maxMessages);
        queueInt(cfg.retryCount);
        queueString(cfg.label);
    }

    /**
     * Closes the request's streams first so a blocked read or write returns, then waits for the
     * thread to end before dropping it.
     */
    private void stopSender() {
        if (reader != null) {
            reader.closeStreams(true);
            try {
                reader.join();
            } catch (InterruptedException e) {
            }
            reader = null;
        }
    }

    /**
     * Index -1 means the item selected in accountSelector2; null is returned when that list does
     * not exist.
     */
    private MessageSummary getEntry(int index) {
        if (index == -1) {
            if (accountSelector2 == null) {
                return null;
            }
            index = accountSelector2.getSelectedIndex();
        }
        Vector section = (Vector) attachmentQueue.elementAt(contactCount);
        return (MessageSummary) section.elementAt(index);
    }

    // Counts entries whose thread id differs from the previous counted one
    static private int countEntries(Vector list, boolean ownedOnly) {
        int count = 0;
        int lastKey = -1;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                MessageSummary entry = (MessageSummary) list.elementAt(i);
                if (entry.folder != -1 || (entry.folder == -1 && ownedOnly)) {
                    if (lastKey != entry.threadId) {
                        count++;
                        lastKey = entry.threadId;
                    }
                }
            }
        }
        return count;
    }

    // Submits the search form for the selected accounts
    private void submitForm() {
        // Request type 8; the search text, five filter flags, the account count and each account
        // record must stay in this order for the reader.
        createSender((byte) 8, true, false, (byte) 0);
        String searchText = ((TextField) searchForm.get(0)).getString().trim();
        queueString(searchText);
        ChoiceGroup filterGroup = (ChoiceGroup) searchForm.get(1);
        queueBoolean(filterGroup.isSelected(0));
        queueBoolean(filterGroup.isSelected(1));
        queueBoolean(filterGroup.isSelected(2));
        queueBoolean(filterGroup.isSelected(3));
        queueBoolean(filterGroup.isSelected(4));
        
        int selectedCount = 0;
        // With no account picker only account 0 is sent, as a count of one.
        if (accountsPicker == null) {
            multipleSelection = false;
            selectedCount = 1;
            queueInt(selectedCount);
            sendEntry(0);
        } else {
            boolean[] selected = new boolean[accountsPicker.size()];
            // getSelectedFlags returns the count, so the count sent matches the records sent in
            // the loop below.
            selectedCount = accountsPicker.getSelectedFlags(selected);
            multipleSelection = selectedCount > 1;
            queueInt(selectedCount);
            for (int i = 0; i < accountsPicker.size(); i++) {
                if (selected[i]) {
                    sendEntry(i);
                }
            }
        }
        startSender();
    }

    private void saveAndReturn() {
        saveEntry(currentAccount2);
        if (lastCommand == newAccountCommand) {
            accounts.addElement(currentAccount2);
        }
        display.setCurrent(homeList);
    }

    // Checks whether the list holds an entry with the same address
    static private boolean containsAddress(EmailAddress entry, Vector list) {
        boolean found = false;
        if (entry == null || entry.address == null || entry.address.length() == 0 || list == null) {
            return found;
        }
        int size = list.size();
        for (int j = 0; j < size; j++) {
            EmailAddress other = (EmailAddress) list.elementAt(j);
            if (entry.address.equals(other.address)) {
                return true;
            }
        }
        return found;
    }

    // Appends the entries to the list, selecting those already chosen
    private void populateList(List list, Vector list2, Vector selected) {
        for (int k = 0; k < list2.size(); k++) {
            EmailAddress entry = (EmailAddress) list2.elementAt(k);
            int index = list.append(formatEntry(entry, false), null);
            if (containsAddress(entry, selected)) {
                list.setSelectedIndex(index, true);
            }
        }
    }

    // Moves the selected items to the top of the list
    private void moveSelectedToTop(List list) {
        int size;
        if (list == null || (size = list.size()) <= 0) {
            return;
        }
        
        boolean[] flags = new boolean[size];
        int selectedCount = -1;
        try {
            // Lists that cannot report flags are left unchanged.
            selectedCount = list.getSelectedFlags(flags);
        } catch (Exception e) {
        }
        
        if (selectedCount <= 0) {
            return;
        }
        int k;
        for (k = 0; k < size && flags[k]; k++) {
        }
        while (k < size) {
            if (flags[k]) {
                String itemStr = list.getString(k);
                list.delete(k);
                list.insert(0, itemStr, null);
                // delete and insert drop the item's selection, so it is set again on the moved
                // item.
                list.setSelectedIndex(0, true);
                moveSelectedToTop(list);
                return;
            }
            k++;
        }
    }

    // Restores the selection saved when the list was shown
    private void restoreSelection(List list) {
        if (selectedFlags != null) {
            list.setSelectedFlags(selectedFlags);
        }
    }

    // Creates or shows a recipient selection list
    private List ensureRecipientList(List list, Vector addresses, String title) {
        boolean create = false;
        if (list == null) {
            create = true;
            list = new List(title, List.MULTIPLE);
            list.addCommand(newContactCommand);
            list.addCommand(selectAllCommand);
            list.addCommand(unselectAllCommand);
            list.addCommand(azCommand);
            list.addCommand(cancelCommand);
            list.addCommand(okCommand);
            list.setCommandListener(this);
            populateList(list, contacts, addresses);
        }
        
        List targetList = list;
        if (targetList != null && targetList.size() != 0) {
            selectedFlags = new boolean[targetList.size()];
            targetList.getSelectedFlags(selectedFlags);
        } else {
            selectedFlags = null;
        }
        
        Displayable current = display.getCurrent();
        // Only the subject and body boxes are remembered as the screen to go back to.
        if (current == subjectBox || current == bodyBox) {
            previousScreen = current;
        }
        
        // The From list is called with a null title, so its order is never changed here.
        if (title != null) {
            moveSelectedToTop(targetList);
        }
        
        if (!create) {
            display.setCurrent(list);
        }
        return list;
    }

    private void updateToList() {
        toList = ensureRecipientList(toList, attachments2, "To");
    }

    private void updateCcList() {
        ccList = ensureRecipientList(ccList, ccAddresses, "Cc");
    }

    private void updateBccList() {
        bccList = ensureRecipientList(bccList, bccAddresses, "Bcc");
    }

    private void updateFromList() {
        ensureRecipientList(fromList, null, null);
    }

    /**
     * Returns 0 for a missing or empty list, or when the list cannot report flags.
     */
    static private int countSelected(List list) {
        if (list == null) return 0;
        int count = list.size();
        if (count == 0) return 0;
        boolean[] selected = new boolean[count];
        try {
            return list.getSelectedFlags(selected);
        } catch (Exception e) {
            return 0;
        }
    }

    static private boolean isEmpty(TextBox box) {
        if (box == null || box.size() == 0) {
            return true;
        }
        return false;
    }

    static private void appendRecipients(String label, List list, StringBuffer buf) {
        buf.append(new StringBuffer().append(label).append("\n").toString());
        int count = list.size();
        boolean[] selected = new boolean[count];
        list.getSelectedFlags(selected);
        for (int i = 0; i < count; i++) {
            if (selected[i]) {
                // The stored list text is parsed back into an address so the preview uses the same
                // format as the list items.
                EmailAddress addr = new EmailAddress(list.getString(i));
                buf.append(new StringBuffer().append(" ").append(addr.format(false)).append("\n\n").toString());
            }
        }
    }

    static private void appendField(String label, TextBox box, StringBuffer buf) {
        buf.append(new StringBuffer().append(label).append("\n").toString());
        buf.append(new StringBuffer().append(box.getString()).append("\n\n").toString());
    }

    private void showPreview() {
        StringBuffer content = new StringBuffer();
        imageForm = new Form("Preview");
        
        if (countSelected(fromList) > 0) {
            appendRecipients("From:", fromList, content);
        }
        
        if (countSelected(toList) > 0) {
            appendRecipients("To:", toList, content);
        }
        
        if (countSelected(ccList) > 0) {
            appendRecipients("Cc:", ccList, content);
        }
        
        if (countSelected(bccList) > 0) {
            appendRecipients("Bcc:", bccList, content);
        }
        
        if (attachmentList != null && attachmentList.size() > 0) {
            content.append("Attachments:\n");
            for (int i = 0; i < attachmentList.size(); i++) {
                content.append(new StringBuffer().append(attachmentList.getString(i)).append("\n").toString());
            }
            content.append("\n");
        }
        
        if (!isEmpty(subjectBox)) {
            appendField("Subject:", subjectBox, content);
        }
        
        if (!isEmpty(bodyBox)) {
            appendField("Message Text:", bodyBox, content);
        }
        
        AccountConfig account;
        // With no From list the default account supplies the signature; otherwise the selected row
        // indexes accounts directly, so the list order must match accounts.
        if (fromList == null) {
            account = (AccountConfig) accounts.elementAt(defaultFromIndex);
        } else {
            account = (AccountConfig) accounts.elementAt(fromList.getSelectedIndex());
        }
        
        if (account.signature != null && account.signature.length() != 0) {
            content.append(new StringBuffer().append("\n\n").append(account.signature).toString());
        }
        
        imageForm.append(content.toString());
        imageForm.addCommand(sendCommand);
        imageForm.addCommand(backCommand);
        imageForm.setCommandListener(this);
        display.setCurrent(imageForm);
    }

    private void validateAndSend() {
        previousScreen = display.getCurrent();
        AccountConfig account;
        if (fromList == null) {
            account = (AccountConfig) accounts.elementAt(defaultFromIndex);
        } else {
            account = (AccountConfig) accounts.elementAt(fromList.getSelectedIndex());
        }
        // A missing outgoing server or a port of 0 or below blocks sending every time.
        if (account.outgoingServer == null || account.outgoingServer.length() == 0 || account.outgoingPort <= 0) {
            showAlert((byte) 113, (byte) 3, new StringBuffer().append("You must configure your Outgoing (SMTP) account info for account '").append(formatEntry(account, false)).append("'. Consult an IT professional if you need assistance with these settings.").toString());
            return;
        }
        // The empty subject and empty body warnings each show once; a second send goes on past
        // them.
        if (!modified && isEmpty(subjectBox)) {
             modified = true;
             showAlert((byte) 108, (byte) 2, "'Subject' is empty.");
             return;
        }
        if (!bodyWarned && isEmpty(bodyBox)) {
             bodyWarned = true;
             showAlert((byte) 109, (byte) 2, "Missing message 'Text'");
             return;
        }
        // At least one To, Cc or Bcc recipient must be selected before the preview.
        if (countSelected(toList) == 0 && countSelected(ccList) == 0 && countSelected(bccList) == 0) {
             showAlert((byte) 110, (byte) 3, "No message recipients have been selected. Select 'To' to select a message recipient.");
             return;
        }
        showPreview();
    }

}
