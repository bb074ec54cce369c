package com.weldatec.picomail;
import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.file.FileSystemAccess;
import com.weldatec.messaging.MessageSenderBase;
import com.weldatec.mms.MmsSenderBase;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoMail extends MIDlet implements ByteCallback, CommandListener,
        ItemCommandListener, ItemStateListener, RecordComparator {
    public static long lastSyncTime = 0L;
    public static long bytesReceivedMonth = 0L;
    private static Display display;
    private List contactList;
    private List cookieDomainList;
    private List attachmentEditList;
    private Form composeForm;
    private int composeIndex;
    private List authRealms;
    private Form basicAuthDetails;
    private int basicAuthDeleteScope;
    private String currentUrl;
    private Form detailsForm;
    private Vector history;
    private List mainMenu = null;
    private List folderList;
    private List digitsList;
    private List attachmentList;
    private boolean compactMode;
    private boolean errorFlag;
    private boolean busyFlag;
    private String currentTitle;
    private int currentIndex;
    public static int pendingRequests = 0;
    private static int currentDraftId;
    private Form aboutForm;
    public static boolean debugEnabled;
    public static byte[] buffer;
    private byte operationMode;
    private List accountMenu;
    private List ccPickList;
    private Form aboutForm3;
    private int deleteAction = -1;
    private Command pendingCommand = null;

    private static Command cmdSmsImage = new Command("SMS image", Command.SCREEN, 5);
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
    final static Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    final static Command okCommand = new Command("Ok", Command.OK, 1);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private static Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command cmdEdit = new Command("Edit", Command.SCREEN, 11);
    private static Command cmdDelete;
    private static Command clearCommand;

    public static MailOptions settings;

    public static String serverHost;
    public static String labelSuffix;
    public static String accountName;
    public static String labelHeader;
    public static String appVersion;
    public static String attachmentPath;

    private static Font boldFont;
    private int[] columnWidths;

    private String currentFormAction = null;
    private ImageCanvas composeForm3 = null;
    private String currentStatus;

    public static FileSystemAccess addressBookHelper;

    public static MmsSenderBase contactLookup;

    private void updateMessageStatus(byte readFlag) {
        MessageSummary item;
        int index;
        try {
            // the readers end their data with an IOException they do not declare
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                // Reads the index list until the reader signals its end with an IOException; an
                // empty list updates no entry but still shows the result below.
                index = readInt();
                if (columnWidths == null) {
                    item = currentItem(-1);
                } else {
                    // With a column map the value read is a position in columnWidths, so an index
                    // outside that array throws ArrayIndexOutOfBoundsException, which the
                    // IOException handler does not catch.
                    item = currentItem(columnWidths[index]);
                }
                // Event 11 clears the selected flag and event 12 sets it; any other value would
                // also set it.
                if (readFlag == 11) {
                    item.flagged = false;
                } else {
                    item.flagged = true;
                }
            }
        } catch (IOException ex) {
        }

        // Without a column map one entry was changed, so a confirmation alert is enough; otherwise
        // the message list is redrawn to show the new flags.
        if (columnWidths == null) {
            showAlert((byte) -103, (byte) 1, "Status of message has been successfully updated");
        } else {
            showMessageList(-1, null, 3, null, false);
        }
    }

    private void showMainScreen() {
        // Drains whatever data came with this event so the reader is empty before the main menu is
        // shown again.
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                readInt();
            }
        } catch (IOException e) {
        }
        display.setCurrent(mainMenu);
    }

    private void showCookieNames() {
        String string;
        // The title uses the selected domain, so accountList must still hold the list from
        // showCookieDomains with a valid selection.
        attachmentEditList = new List("Cookie names for: "
                + cookieDomainList.getString(cookieDomainList.getSelectedIndex()), Choice.IMPLICIT);
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                string = readString();
                attachmentEditList.append(string, null);
            }
        } catch (IOException e) {
        }
        // An empty answer shows an alert instead of an empty list, and the new list is never
        // shown.
        if (attachmentEditList.size() == 0) {
            showAlert((byte) 124, (byte) 1, "No cookies found");
            return;
        }
        attachmentEditList.addCommand(cmdDelete);
        attachmentEditList.addCommand(clearCommand);
        attachmentEditList.addCommand(detailsCommand);
        attachmentEditList.addCommand(backCommand);
        attachmentEditList.setCommandListener(this);
        display.setCurrent(attachmentEditList);
    }

    private void showCookieDomains() {
        String cookieDomain;
        cookieDomainList = new List("Cookie domains",
                Choice.IMPLICIT);
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                cookieDomain = readString();
                // Null or empty domain strings are skipped, so the list can be empty even when the
                // reader returned entries.
                if (cookieDomain != null && cookieDomain.length() != 0) {
                    cookieDomainList.append(cookieDomain, null);
                }
            }
        } catch (IOException e) {
        }

        if (cookieDomainList.size() == 0) {
            showAlert((byte) 123, (byte) 1, "No cookies found");
            return;
        }
        cookieDomainList.addCommand(clearCommand);
        cookieDomainList.addCommand(openCommand);
        cookieDomainList.addCommand(backCommand);
        cookieDomainList.setCommandListener(this);
        display.setCurrent(cookieDomainList);
    }

    private void showAuthRealms() {
        authRealms = new List("Basic Authentication Realms",
                Choice.IMPLICIT);
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                authRealms.append(readString(), null);
            }
        } catch (IOException e) {
        }
        if (authRealms.size() == 0) {
            showAlert((byte) -126, (byte) 1, "No basic authentication realms found");
            return;
        }
        authRealms.addCommand(cmdDelete);
        authRealms.addCommand(clearCommand);
        authRealms.addCommand(detailsCommand);
        authRealms.addCommand(backCommand);
        authRealms.setCommandListener(this);
        display.setCurrent(authRealms);
    }

    private void showCookieDetails() {
        String string, string2;
        composeForm = createForm("Cookie details");
        try {
            if (false) {
                throw (IOException) null;
            }
            // Entries come as name/value pairs; if the data ends after a name, the name read so
            // far is dropped with the rest of that pair.
            while (true) {
                string = readString();
                string2 = readString();
                StringItem item = new StringItem(null, string + ": ");
                item.setFont(boldFont);
                composeForm.append(item);
                composeForm.append(string2 + "\n");
            }
        } catch (IOException e) {
        }
        composeForm.addCommand(cmdDelete);
        composeForm.addCommand(backCommand);
        composeForm.setCommandListener(this);
        display.setCurrent(composeForm);
    }

    private void appendDetail(String label) {
        // Reads one value from the reader; the IOException that ends the data passes up to
        // showBasicAuthDetails.
        String cookieDomain = readString();
        StringItem item = new StringItem(null, label + ": ");
        item.setFont(boldFont);
        basicAuthDetails.append(item);
        basicAuthDetails.append(cookieDomain + "\n");
    }

    private void showBasicAuthDetails() {
        basicAuthDetails = createForm("Basic Authentication details");
        try {
            if (false) {
                throw (IOException) null;
            }
            // Each record is three values in fixed order: realm, user name and password; data that
            // stops partway leaves the rows already added for that record.
            while (true) {
                appendDetail("Realm");
                appendDetail("Username");
                appendDetail("Password");
            }
        } catch (IOException e) {
        }
        basicAuthDetails.addCommand(cmdDelete);
        basicAuthDetails.addCommand(backCommand);
        basicAuthDetails.setCommandListener(this);
        display.setCurrent(basicAuthDetails);
    }

    private void showSavedFormUrls() {
        String accountLabel;
        accountMenu = new List("Saved Form URLs",
                Choice.IMPLICIT);
        try {
            // Catches every Exception, not only the end-of-data IOException, so a failed read also
            // just ends the list.
            while (true) {
                accountLabel = readString();
                accountMenu.append(accountLabel, null);
            }
        } catch (Exception ex) {
        }
        accountMenu.addCommand(backCommand);
        // Open, Delete and Clear only make sense with an entry to act on, so an empty list offers
        // Back alone.
        if (accountMenu.size() > 0) {
            accountMenu.addCommand(openCommand);
            accountMenu.addCommand(cmdDelete);
            accountMenu.addCommand(clearCommand);
        }

        accountMenu.setCommandListener(this);
        display.setCurrent(accountMenu);
    }

    private void showSavedFormElements() {
        ccPickList = new List("Saved Form Elements",
                Choice.IMPLICIT);
        String label;
        try {
            while (true) {
                label = readString();
                ccPickList.append(label, null);
            }
        } catch (Exception ex) {
        }
        ccPickList.addCommand(backCommand);
        // As with the saved URLs, the commands that act on an entry are added only when the list
        // has one.
        if (ccPickList.size() > 0) {
            ccPickList.addCommand(detailsCommand);
            ccPickList.addCommand(cmdDelete);
            ccPickList.addCommand(clearCommand);
        }
        ccPickList.setCommandListener(this);
        display.setCurrent(ccPickList);
    }

    private void showFormElementDetails(String string, int flags, Command cmd1, Command cmd2) {
        // string must not be null; the length taken here throws a NullPointerException otherwise,
        // for example when event 26 fails to read a value.
        int maxChars = string.length();
        if ((flags & TextField.UNEDITABLE) == 0) {
            // editable fields get room for 32 more characters
            maxChars += 32;
        }
        // The form holds a single field, so the old one is removed before the new one goes in;
        // this lets the same form switch between read-only and edit modes.
        if (aboutForm3.size() > 0) {
            aboutForm3.delete(0);
        }
        // The label comes from the selected row of ccPickList, so that list must still be the one
        // the user chose from.
        aboutForm3.append(createTextField(ccPickList.getString(ccPickList.getSelectedIndex()) + ": ", string, maxChars, flags));

        // cmd1 is added and cmd2 removed, so the caller swaps commands when switching modes, such
        // as Edit for a save command.
        if (cmd1 != null && aboutForm3.size() > 0) {
            aboutForm3.addCommand(cmd1);
        }
        if (cmd2 != null) {
            aboutForm3.removeCommand(cmd2);
        }
        aboutForm3.addCommand(backCommand);
        aboutForm3.addCommand(cmdDelete);
        aboutForm3.setCommandListener(this);
        display.setCurrent(aboutForm3);
    }

    /**
     * Handles a numbered event from the background job and reads that event's data from the shared
     * reader; each case must read its data in the exact order it was written.
     */
    public final void accept(byte command) {
        switch (command) {

            case 1: {
                int type;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    type = readInt();
                } catch (IOException ex) {
                    type = 0;
                }
                showAccountSetup(type, true);
                break;
            }

            case 3:
                showProgress("Loading...");
                break;

            case 4:
            case 5:
            case 10:
            case 18:
                showPage(command);
                break;

            case 6:
                detailsForm = createForm("Details");
                detailsForm.setCommandListener(this);
                detailsForm.addCommand(okCommand);
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // The count comes first, then that many label/value pairs; if the data ends
                    // early, the rows already read stay on the form.
                    int count = readInt();
                    for (int ii = 0; ii < count; ii++) {
                        detailsForm.append(readString() + ": " + readString() + "\n");
                    }
                } catch (IOException ex) {
                }
                display.setCurrent(detailsForm);
                break;

            case 7:
                showMainScreen();
                break;

            case 8:
                // A new search drops any command still waiting from before.
                pendingCommand = null;
                showProgress("Searching...");
                break;

            case 9: {
                boolean failed;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // This value is true when sending failed; an unreadable value counts as
                    // success.
                    failed = readBoolean();
                } catch (IOException e) {
                    failed = false;
                }
                if (!failed) {
                    showAlert((byte) 111, (byte) 1, "Message sent successfully");
                    // The draft is deleted only after a confirmed send, and currentDraftId is
                    // reset to -1 so it cannot be deleted twice.
                    if (currentDraftId != -1) {
                        deleteDraft(currentDraftId);
                        currentDraftId = -1;
                    }
                } else {
                    showAlert((byte) 112, (byte) 3,
                            "Message failed to be sent. Check your username, password and SMTP settings for this account.");
                }
                break;
            }

            case 11:
            case 12:
                updateMessageStatus(command);
                break;

            case 13:
                showCookieDomains();
                break;

            case 14:
                showCookieNames();
                break;

            case 15:
                showCookieDetails();
                break;

            case 16: {
                boolean success;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    success = readBoolean();
                } catch (IOException e) {
                    success = false;
                }
                byte outcome;
                byte type;
                String msg;
                if (success) {
                    // happy message
                    outcome = 1;
                    // composeIndex chooses between the one-cookie text (1) and the all-cookies
                    // text (any other value); it must be set before the delete request goes out.
                    switch (composeIndex) {
                        case 1:
                            type = 125;
                            msg = "Cookie was successfully deleted";
                            break;
                        default:
                            type = 127;
                            msg = "Cookies were successfully deleted";
                            break;
                    }
                } else {
                    // sad message
                    outcome = 3;
                    switch (composeIndex) {
                        case 1:
                            type = 126;
                            msg = "Cookie could not be deleted";
                            break;
                        default:
                            type = -128;
                            msg = "Some of the cookies could not be deleted";
                            break;
                    }
                }
                showAlert(type, outcome, msg);
                break;
            }

            case 17: {
                boolean success;
                try {
                    // Catches Throwable, so an OutOfMemoryError from a large image or a failed
                    // load both end in the failure alert below.
                    success = readBoolean();

                    if (success) {
                        // Assumes the last history entry is a FormSection; a ClassCastException or
                        // an empty history is caught below and shown as a failure.
                        FormSection item = ((FormSection) history.lastElement());
                        byte[] image = readBytes(readInt());
                        composeForm3 = new ImageCanvas(item.form, image, currentFormAction);
                        success = composeForm3.isLoaded();
                        if (success) {
                            composeForm3.addCommand(backCommand);
                            if (addressBookHelper != null) {
                                // Save and SMS are offered only when the matching service object
                                // exists.
                                composeForm3.addCommand(saveCommand);
                            }
                            if (contactLookup != null) {
                                composeForm3.addCommand(cmdSmsImage);
                            }
                            composeForm3.setCommandListener(this);
                            display.setCurrent(composeForm3);
                        }
                    }
                } catch (Throwable ex) {
                    success = false;
                }
                if (!success) {
                    showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");
                }
                break;
            }

            case 19:
                showAuthRealms();
                break;

            case 20:
                showBasicAuthDetails();
                break;

            case 21: {
                boolean success;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    success = readBoolean();
                } catch (IOException e) {
                    success = false;
                }
                byte outcome;
                byte type;
                String msg;
                if (success) {
                    // happy message
                    outcome = 1;
                    // Scope 2 is a single realm; every other value uses the delete-all wording.
                    switch (basicAuthDeleteScope) {
                        case 2:
                            type = -125;
                            msg = "Basic authentication credentials were successfully deleted";
                            break;
                        default:
                            type = -123;
                            msg = "All basic authentication credentials were successfully deleted";
                            break;
                    }
                } else {
                    // sad message
                    outcome = 3;
                    switch (basicAuthDeleteScope) {
                        case 2:
                            type = -124;
                            msg = "Basic authentication credentials could not be deleted";
                            break;
                        default:
                            type = -122;
                            msg = "Some of the basic authentication credentials could not be deleted";
                            break;
                    }
                }
                showAlert(type, outcome, msg);
                break;
            }

            case 22: {
                byte[] bytes = null;
                boolean success;
                try {
                    success = readBoolean();
                    if (success) {
                        bytes = readBytes(readInt());
                    }
                } catch (Throwable e) {
                    success = false;
                }
                if (success) {
                    // operationMode picks what to do with the attachment: mode 10 opens it in the
                    // viewer, mode 12 puts it in an SMS form, and any other mode drops it without
                    // a message.
                    if (operationMode == 10) {
                        FormSection item = (FormSection) history.lastElement();
                        // currentStatus is passed as the attachment's label or address, so it must
                        // be set before the request goes out.
                        addressBookHelper.saveFile(this, bytes, currentStatus, display, item.form, settings.readOnly, settings.fullscreen);
                    } else if (operationMode == 12) {
                        buildSmsForm(null, currentStatus, bytes, null);
                    }
                } else {
                    showAlert((byte) -120, (byte) 3, "Unable to load this attachment");
                }
                break;
            }

            case 23: {
                byte[] bytes = null;
                boolean success;
                try {
                    success = readBoolean();
                    if (success) {
                        bytes = readBytes(readInt());
                    }
                } catch (Throwable e) {
                    success = false;
                }
                if (success) {
                    FormSection lastItem = (FormSection) history.lastElement();
                    addressBookHelper.saveFile(this, bytes, currentUrl, display, lastItem.form, settings.readOnly, settings.fullscreen);
                    break;
                }
                showAlert((byte) -112, (byte) 3, "Unable to load this URL");
                break;
            }

            case 24:
                showSavedFormUrls();
                break;

            case 25:
                showSavedFormElements();
                break;

            case 26: {
                aboutForm3 = createForm("Saved Form Element Details");

                String string = null;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // If the read fails, string stays null and showFormElementDetails fails on it.
                    string = readString();
                } catch (IOException ex) {
                }
                showFormElementDetails(string, TextField.UNEDITABLE, cmdEdit, null);
                break;
            }

            case 27: {
                boolean success = false;
                try {
                    success = readBoolean();
                } catch (Exception e) {
                }
                if (success) {
                    showAlert((byte) -98, (byte) 1, "Successfully updated form element");
                    break;
                }
                showAlert((byte) -97, (byte) 3, "Failed to update this form element");
                break;
            }

            case 28: {
                // Starts as true, so an unreadable value counts as success here, unlike event 27,
                // which starts as false.
                boolean success = true;
                try {
                    success = readBoolean();
                } catch (Exception e) {
                }
                if (success) {
                    // deleteAction values 2 and 4 are whole-list deletions; all others are single
                    // items.
                    if (deleteAction != 2 && deleteAction != 4) {
                        showAlert((byte) -96, (byte) 1, "Successfully deleted this item");
                    } else {
                        showAlert((byte) -95, (byte) 1, "Successfully deleted all items");
                    }
                    break;
                }
                if (deleteAction != 2 && deleteAction != 4) {
                    showAlert((byte) -94, (byte) 3, "Failed to delete this item");
                    break;
                }
                showAlert((byte) -93, (byte) 3, "Failed to delete some or all items");
                break;
            }

            default:
                // Unknown event numbers go back to the main menu so the screen is not left on a
                // progress display.
                display.setCurrent(mainMenu);
                break;
        }
    }

    private static String stripHeaderPrefix(String label) {
        // Needs at least 9 characters: the 7-character prefix plus room for a value. Shorter,
        // empty or null labels give null; a label of exactly 7 or 8 characters also gives null.
        if (label != null && label.length() != 0 && label.length() >= 9) {
            // drop the 7-character prefix
            label = label.substring(7);
            label = label.trim();
            return label;
        }
        return null;
    }

    /**
     * Null becomes an empty string so a field with no value is still sent as "name=".
     */
    private static String urlEncode(String source) {
        if (source == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        char ch;
        for (int ii = 0; ii < source.length(); ii++) {
            ch = source.charAt(ii);
            switch (ch) {
                case '#':
                    sb.append("%23");
                    break;
                case '$':
                    sb.append("%24");
                    break;
                case '%':
                    sb.append("%25");
                    break;
                case '&':
                    sb.append("%26");
                    break;
                case '+':
                    sb.append("%2B");
                    break;
                case ',':
                    sb.append("%2C");
                    break;
                case '/':
                    sb.append("%2F");
                    break;
                case ':':
                    sb.append("%3A");
                    break;
                case ';':
                    sb.append("%3B");
                    break;
                case '=':
                    sb.append("%3D");
                    break;
                case '?':
                    sb.append("%3F");
                    break;
                case '@':
                    sb.append("%40");
                    break;
                // A space becomes '+', as in form encoding, not %20. Characters outside the listed
                // set, including non-ASCII ones, are copied unchanged.
                case ' ':
                    sb.append("+");
                    break;
                case '[':
                    sb.append("%5B");
                    break;
                case ']':
                    sb.append("%5D");
                    break;
                case '!':
                    sb.append("%21");
                    break;
                case '\'':
                    sb.append("%27");
                    break;
                case '(':
                    sb.append("%28");
                    break;
                case ')':
                    sb.append("%29");
                    break;
                case '*':
                    sb.append("%2A");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Adds one name=value pair for each selected choice and returns how many pairs are still to
     * come; an '&' follows a pair only while that count is above zero.
     */
    private int appendFormFields(StringBuffer sb, UiItem item, int size) {
        if (item != null) {
            List list = item.list;
            String[] names = item.choices;
            String[] values = item.choiceValues;
            if (list != null) {
                int countSelected = list.size();
                boolean[] flags = new boolean[countSelected];
                int selected = list.getSelectedFlags(flags);
                if (selected > 0) {
                    String label;
                    String name;
                    for (int ii = 0; ii < countSelected; ii++) {
                        if (flags[ii]) {
                            // Skipped choices, whether out of range or without a name, still lower
                            // the count, so the number of separators stays in step with the first
                            // pass in buildQueryString.
                            if (ii < names.length && ii < values.length) {
                                label = names[ii];
                                if (label != null && label.length() != 0) {
                                    name = urlEncode(values[ii]);
                                    sb.append(label + "=" + name);
                                    // The separator is decided by the remaining count, so if the
                                    // last counted choice is skipped the string can end with a
                                    // trailing '&'.
                                    size--;
                                    if (size > 0) {
                                        sb.append("&");
                                    }
                                } else {
                                    size--;
                                }
                            } else {
                                size--;
                            }
                        }
                    }
                }
            }
        }
        return size;
    }

    private String buildQueryString(Folder item) {
        StringBuffer sb = new StringBuffer();
        Vector itemList = item.items;
        if (itemList != null) {
            int size = itemList.size();
            if (size > 0) {
                UiItem choiceItem;
                byte type;
                // first pass counts the name=value pairs
                int bundleSize = 0;
                for (int ii = 0; ii < size; ii++) {
                    choiceItem = (UiItem) itemList.elementAt(ii);
                    type = choiceItem.type;
                    if (type == 1 || type == 2 || type == 4) {
                        bundleSize++;
                    } else if (type == 5 || type == 6 || type == 7) {
                        // countSelected must count the same choices that appendFormFields goes
                        // through, or the separators will come out wrong.
                        bundleSize += countSelected(choiceItem.list);
                    }
                }
                // second pass adds them, separated by '&'
                String selected;
                for (int ii = 0; ii < size; ii++) {
                    choiceItem = (UiItem) itemList.elementAt(ii);
                    type = choiceItem.type;
                    if (type == 1 || type == 2 || type == 4) {
                        if (type == 4) {
                            // Kind 4 sends its fixed value; kinds 1 and 2 read the current text of
                            // their TextField.
                            selected = urlEncode(choiceItem.value);
                        } else {
                            selected = urlEncode(((TextField) choiceItem.item).getString());
                        }
                        sb.append(choiceItem.label + "=" + selected);
                        bundleSize--;
                        if (bundleSize > 0) {
                            sb.append("&");
                        }
                    } else if (type == 5 || type == 6 || type == 7) {
                        bundleSize = appendFormFields(sb, choiceItem, bundleSize);
                    }
                }
            }
        }
        return sb.toString();
    }

    private void recordHistory(Object ui) {
        // collection of used options
        FormSection page;
        // Lists are recorded only when wrapText is on, and items only when autoSync is on; nothing
        // is recorded if history is empty.
        if (((ui instanceof List) && settings.wrapText) || (ui instanceof Item && settings.autoSync)) {
            if (ui != null && history != null && history.size() > 0) {
                page = (FormSection) history.lastElement();
                if (page != null) {
                    if (page.options == null) {
                        page.options = new Vector();
                    }
                    page.options.addElement(ui);
                }
            }
        }
    }

    private static boolean isIpAddress(String a) {
        // Null or empty input counts as an address. Only digits and dots are checked, so "999..1"
        // also passes.
        boolean b = true;
        if (a != null && a.length() != 0) {
            int ii;
            for (ii = 0; ii < a.length(); ii++) {
                char ch = a.charAt(ii);
                if (ch != '.' && !Character.isDigit(ch)) {
                    break;
                }
            }
            if (ii != a.length()) {
                b = false;
            }
        }
        return b;
    }

    private static boolean matchesHost(String u1, String u2) {
        boolean b = false;

        // With autoSync off, no two strings ever match.
        if (settings.autoSync == false) {
            return b;
        }

        if (u2 != null && u2.length() != 0 && u1 != null && u1.length() != 0) {
            // compare the parts before the last '#'
            int port1 = u2.lastIndexOf('#');
            if (port1 != -1) {
                String host2 = u2.substring(0, port1);
                String host1;
                int port2 = u1.lastIndexOf('#');
                if (port2 == -1) {
                    host1 = u1;
                } else {
                    host1 = u1.substring(0, port2);
                }
                if (host1.equals(host2)) {
                    return true;
                }
            }
        }
        return b;
    }
}
