package com.weldatec.picomail;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import com.weldatec.mail.MailService;
import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.sms.SmsService;
import com.weldatec.media.MediaService;

public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
    public static long displayStartTime = 0L;
    public static long bytesReceivedMonth = 0L;
    private static Display display;
    private List attachedFilesList;
    private List menuList;
    private List selectionList;
    private List attachmentEditList;
    private Form tempForm;
    private int composeIndex;
    private List draftPickList;
    private Form detailsForm;
    private int detailsIndex;
    private Session session;
    private String selName;
    private String selContactName;
    private Form statusForm;
    private Vector histStack;
    private List folderList;
    private boolean compactMode;
    private boolean errorFlag;
    private boolean busyFlag;
    private String currentTitle;
    private int currentIndex;
    private int replyCount;
    private int accountIndex;
    private List accountList;
    private boolean confirmPending;
    private List ccList;
    private Vector ccRecipients;
    private List bccList;
    private Vector bccRecipients;
    private List toList;
    private Vector toRecipients;
    private TextBox bodyBox;
    private Form shortcutForm;
    private Form sendForm;
    private Displayable homeScreen;
    private Vector accounts = new Vector();
    private Vector contactsVector = new Vector();
    private Form saveDocForm;
    private byte state;
    private Displayable previousScreen;
    public static int pendingRequests = 0;
    private static int currentDraftId;
    private Form accountsMenuForm;
    private String attachmentName;
    public static boolean busy2;
    public static byte[] buffer;
    private List accountMenu;
    private List ccPickList;
    private int deleteAction = -1;
    private static Command mostPopularCommand = new Command("Most popular", 1, 13);
    private static Command expandCommand = new Command("Expand shortcuts", 1, 100);
    private Command pendingCommand = null;

    // Compose-menu commands
    private static Command ccCommand = new Command("Cc", 1, 2);
    private static Command fromCommand = new Command("From", 1, 2);
    private static Command bccCommand = new Command("Bcc", 1, 2);
    private static Command toCommand = new Command("To", 1, 2);
    private static Command subjectCommand = new Command("Subject", 1, 2);
    private static Command bodyCommand = new Command("Msg body", 1, 2);
    private static Command attachmentsCommand = new Command("Attachments", 1, 2);
    private static Command attachFileCommand = new Command("Attach file", 1, 1);
    private static Command removeCommand = new Command("Remove", 1, 2);
    private static Command cmdRemoveImage = new Command("Remove image", 1, 2);
    private static Command cmdSend = new Command("Send", 1, 11);

    // Misc commands
    static final Command stopCommand = new Command("Stop", 1, 1);
    private static Command yesCommand = new Command("Yes", 1, 1);
    private static Command noCommand = new Command("No", 1, 2);
    static final Command okCommand = new Command("Ok", 4, 1);
    private static Command cancelCommand = new Command("Cancel", 3, 2);
    private static Command saveCommand = new Command("Save", 1, 2);
    private static Command saveExitCommand = new Command("Save & exit", 1, 3);
    private static Command backCommand = new Command("Back", 2, 98);
    private static Command newContactCommand = new Command("New Contact", 1, 10);
    private static Command selectAllCommand = new Command("Select all", 1, 11);
    private static Command unselectAllCommand = new Command("Unselect all", 1, 12);
    private static Command alphaCommand = new Command("A-Z", 1, 13);
    private static Command numericCommand = new Command("0-9", 1, 13);
    private static Command addressCommand;
    private Worker worker = null;
    private String currentUrl2;
    private Vector activeEntries;
    private String activeStore;
    public static MailOptions settings;
    private Vector tempVector;
    public static String serverHost;
    public static String appVersion;
    public static String uri;
    public static ContactSource contactSource;
    public static MailService addressBookHelper;
    public static CameraController cameraController;
    public static SmsService smsService;
    public static MediaService contactLookup;

    // Builds the recipient list on first use; otherwise refreshes it and shows it.
    private List buildRecipientList(List list, Vector vector, String s, boolean flag, boolean flag1, boolean flag2)
    {
        boolean flag3 = false;
        // The list is built only on the first call, and its mode and flags are fixed then. Later
        // calls reuse it, so flags passed on later calls are ignored.
        if(list == null)
        {
            flag3 = true;
            compactMode = flag;
            errorFlag = flag1;
            busyFlag = flag2;
            // Choice type 1 is exclusive and 2 is multiple, so flag = true allows just one
            // recipient. Select all and Unselect all are added only in multiple mode.
            list = new List(s, flag ? 1 : 2);
            list.addCommand(newContactCommand);
            if(!compactMode)
            {
                list.addCommand(selectAllCommand);
                list.addCommand(unselectAllCommand);
            }
            list.addCommand(mostPopularCommand);
            list.addCommand(alphaCommand);
            list.addCommand(numericCommand);
            list.addCommand(cancelCommand);
            list.addCommand(okCommand);
            list.setCommandListener(this);
            fillContactList(list, contactsVector, vector, errorFlag, busyFlag);
        }
        saveSelection(list);
        Displayable displayable = display.getCurrent();
        // The compose screen the picker was opened from is remembered so the picker can return to
        // it. Other screens leave homeScreen unchanged.
        if(displayable == shortcutForm || displayable == bodyBox)
            homeScreen = displayable;
        if(s != null)
            moveSelectedToTop(list);
        // A list that was just created is not shown. startCompose builds all three lists before
        // the user opens any of them.
        if(!flag3)
            display.setCurrent(list);
        return list;
    }

    private void updateToList()
    {
        toList = buildRecipientList(toList, toRecipients, "To", false, false, false);
    }

    private void updateCcList()
    {
        ccList = buildRecipientList(ccList, ccRecipients, "Cc", false, false, false);
    }

    private void updateBccList()
    {
        bccList = buildRecipientList(bccList, bccRecipients, "Bcc", false, false, false);
    }

    private void updateFromList()
    {
        // The account list is not stored back, and null is passed as the title, so no reordering
        // to the top is done for it.
        buildRecipientList(accountList, null, null, false, false, false);
    }

    private static int countSelected(List list)
    {
        // A null or empty list counts as zero selected. A failure while reading flags also counts
        // as zero, not as an error.
        if(list == null)
            return 0;
        int i = list.size();
        if(i == 0)
            return 0;
        boolean aflag[] = new boolean[i];
        try
        {
            return list.getSelectedFlags(aflag);
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    private static boolean isTextBoxEmpty(TextBox textbox)
    {
        return textbox == null || textbox.size() == 0;
    }

    private boolean isSubjectEmpty()
    {
        return shortcutForm == null || ((TextField)shortcutForm.get(0)).size() == 0;
    }

    private static boolean hasAddress(EmailAddress emailaddress)
    {
        boolean flag = false;
        // When contactLookup is null, only a non-empty group together with an smsService counts.
        // Otherwise a group, or a non-empty address, is enough.
        if(contactLookup == null)
        {
            if(smsService != null && emailaddress.group != null && emailaddress.group.length() != 0)
                flag = true;
        }
        else
        {
            if(emailaddress.group == null || emailaddress.group.length() == 0)
            {
                if(emailaddress.address != null && emailaddress.address.length() != 0)
                    flag = true;
            } else
            {
                flag = true;
            }
            if(smsService != null && emailaddress.group != null && emailaddress.group.length() != 0)
                flag = true;
        }
        return flag;
    }

    private boolean appendSelectedItems(String s, List list, StringBuffer stringbuffer)
    {
        boolean flag = true;
        if(s != null)
        {
            stringbuffer.append((new StringBuffer()).append(s).append("\n").toString());
        }
        int i = list.size();
        boolean aflag[] = new boolean[i];
        list.getSelectedFlags(aflag);
        for(int j = 0; j < i; j++)
            if(aflag[j])
            {
                EmailAddress emailaddress = new EmailAddress(list.getString(j));
                boolean flag1;
                // The entry is checked with hasAddress only while the compose home screen is
                // accountsMenuForm. An entry that fails is unselected in the list itself, and the
                // method returns false.
                if(homeScreen == accountsMenuForm)
                    flag1 = hasAddress(emailaddress);
                else
                    flag1 = true;
                if(!flag1)
                {
                    flag = false;
                    list.setSelectedIndex(j, false);
                } else
                {
                    stringbuffer.append((new StringBuffer()).append(" ").append(emailaddress.format()).append("\n").toString());
                }
            }

        return flag;
    }

    private void showPreview()
    {
        homeScreen = display.getCurrent();
        // With no account list, for example on a reply, accountIndex picks the account. It must be
        // a valid index into accounts.
        int i = accountList == null ? accountIndex : accountList.getSelectedIndex();
        ServerSettings serversettings = (ServerSettings)accounts.elementAt(i);
        // The selected account needs an outgoing host and a positive port before a preview is
        // built. If not, an alert is shown and nothing changes.
        if(serversettings.altHost == null || serversettings.altHost.length() == 0 || serversettings.altPort <= 0)
        {
            showAlert((byte)113, (byte)3, "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.");
            return;
        }
        // At least one of To, Cc or Bcc must have a selection. A list that was never built counts
        // as empty.
        if(countSelected(toList) == 0 && countSelected(ccList) == 0 && countSelected(bccList) == 0)
        {
            showAlert((byte)110, (byte)3, "No message recipients have been selected. Select 'To' to select a message recipient.");
            return;
        }
        StringBuffer stringbuffer = new StringBuffer();
        sendForm = createForm("Preview");
        if(countSelected(accountList) > 0)
        {
            appendSelectedItems("From: ", accountList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(countSelected(toList) > 0)
        {
            appendSelectedItems("To: ", toList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(countSelected(ccList) > 0)
        {
            appendSelectedItems("Cc: ", ccList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(countSelected(bccList) > 0)
        {
            appendSelectedItems("Bcc: ", bccList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(attachedFilesList != null && attachedFilesList.size() > 0)
        {
            stringbuffer.append("Attachments:\n");
            for(int j = 0; j < attachedFilesList.size(); j++)
                stringbuffer.append((new StringBuffer()).append(" ").append(attachedFilesList.getString(j)).append("\n").toString());

            stringbuffer.append("\n");
        }
        if(!isSubjectEmpty())
        {
            stringbuffer.append((new StringBuffer()).append("Subject: ").append("\n").toString());
            stringbuffer.append((new StringBuffer()).append(" ").append(((TextField)shortcutForm.get(0)).getString()).append("\n").toString());
            stringbuffer.append("\n");
        }
        // The index is looked up again in the same way. The nickname it gives is appended after
        // the body as a signature.
        i = accountList == null ? accountIndex : accountList.getSelectedIndex();
        ServerSettings serversettings1 = (ServerSettings)accounts.elementAt(i);
        String s = serversettings1.nickname;
        if(!isTextBoxEmpty(bodyBox))
        {
            StringBuffer stringbuffer1 = stringbuffer;
            TextBox textbox = bodyBox;
            stringbuffer1.append((new StringBuffer()).append("Msg Body: ").append("\n").toString());
            stringbuffer1.append((new StringBuffer()).append(" ").append(textbox.getString()).append("\n").toString());
        } else
        {
            stringbuffer.append("Msg Body: \n");
        }
        if(s != null && s.length() != 0)
            stringbuffer.append(s);
        sendForm.append(stringbuffer.toString());
        sendForm.addCommand(cmdSend);
        sendForm.addCommand(backCommand);
        sendForm.setCommandListener(this);
        display.setCurrent(sendForm);
    }

    /**
     * Each runOperation call writes the operation code first, then its text arguments, and only
     * then starts the worker. The code is 3, 2 or 1, and 1 and 2 also need selections in
     * selectionList and attachmentEditList.
     */
    private void runOperation3()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(3);
        composeIndex = 3;
        worker.start();
    }

    private void runOperation2()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(2);
        composeIndex = 2;
        sendText(selectionList.getString(selectionList.getSelectedIndex()));
        worker.start();
    }

    private void runOperation1()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(1);
        composeIndex = 1;
        sendText(selectionList.getString(selectionList.getSelectedIndex()));
        sendText(attachmentEditList.getString(attachmentEditList.getSelectedIndex()));
        worker.start();
    }

    /**
     * Each runAction call writes deleteAction as the first value, followed by the names it needs.
     * Actions 3 and 5 also need a selection in ccPickList, and actions 1, 3, 4 and 5 need one in
     * accountMenu.
     */
    private void runAction2()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 2;
        sendInt(deleteAction);
        worker.start();
    }

    private void runAction4()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 4;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        worker.start();
    }

    private void runAction1()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 1;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        worker.start();
    }

    private void runAction3()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 3;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        sendText(ccPickList.getString(ccPickList.getSelectedIndex()));
        worker.start();
    }

    private void runAction5()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 5;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        sendText(ccPickList.getString(ccPickList.getSelectedIndex()));
        worker.start();
    }

    private void resetImage()
    {
        // Item 3 of accountsMenuForm is taken as the image line. The form must already hold at
        // least four items.
        accountsMenuForm.set(3, new StringItem("Image: ", "None\n"));
        buffer = null;
        attachmentName = null;
        accountsMenuForm.removeCommand(cmdRemoveImage);
        busy2 = false;
        display.setCurrent(accountsMenuForm);
    }

    private void showConfirm(byte byte0, String s)
    {
        // state records which action the Yes and No answers apply to. previousScreen is where No
        // returns to.
        state = byte0;
        previousScreen = display.getCurrent();
        saveDocForm = createForm("Confirm Action");
        saveDocForm.addCommand(yesCommand);
        saveDocForm.addCommand(noCommand);
        saveDocForm.setCommandListener(this);
        saveDocForm.append(s);
        display.setCurrent(saveDocForm);
    }

    // Adds the address to the contacts and stores it, unless it is already known.
    private boolean addRecipient(EmailAddress emailaddress)
    {
        if(emailaddress == null)
            return false;
        // An address already in contacts is neither added nor saved again. The return value is
        // true only when the address was new.
        boolean found = findContact(emailaddress, contactsVector) != null;
        if(!found)
        {
            // activeEntries and activeStore are set before saveRecord, which writes to the "c"
            // store.
            activeEntries = contactsVector;
            activeStore = "c";
            contactsVector.addElement(emailaddress);
            saveRecord(emailaddress);
        }
        return !found;
    }

    private boolean addRecipients(EmailAddress aemailaddress[])
    {
        boolean flag = false;
        if(aemailaddress != null)
        {
            int i = aemailaddress.length;
            for(int j = 0; j < i; j++)
            {
                EmailAddress emailaddress = aemailaddress[j];
                // This returns true if any entry was new. A null array changes nothing and gives
                // false.
                if(addRecipient(emailaddress))
                    flag = true;
            }

        }
        return flag;
    }

    private void clearRecipients()
    {
        contactsVector.removeAllElements();
        // The in-memory contacts are dropped and loaded again, so the entries added just above
        // must already be saved by saveRecord.
        loadContacts(false, this, contactsVector);
    }

    private void resetAttachments()
    {
        histStack = new Vector();
        pendingRequests = 0;
    }

    private void resetState()
    {
        resetAttachments();
        tempVector = new Vector();
        pendingCommand = null;
        System.gc();
    }

    private void showAttachments(Vector vector, boolean flag)
    {
        attachedFilesList = new List("Attached files", 3);
        if(addressBookHelper != null)
            attachedFilesList.addCommand(attachFileCommand);
        attachedFilesList.addCommand(removeCommand);
        attachedFilesList.addCommand(okCommand);
        attachedFilesList.setCommandListener(this);
        if(vector != null)
        {
            int i = vector.size();
            for(int j = 0; j < i; j++)
            {
                String s = (String)vector.elementAt(j);
                attachedFilesList.append(s, null);
            }

        }
    }

    private void startCompose(int i, int j, EmailAddress aemailaddress[], EmailAddress aemailaddress1[], EmailAddress aemailaddress2[], String s, String s1, Vector vector, String s2, int k, 
            boolean flag, boolean flag1, boolean flag2)
    {
        // -1 marks a new message, not a saved draft. showCompose uses this to decide whether to
        // offer the From picker.
        currentDraftId = -1;
        homeScreen = null;
        addRecipients(aemailaddress);
        addRecipients(aemailaddress1);
        addRecipients(aemailaddress2);
        clearRecipients();
        currentTitle = s2;
        currentIndex = k;
        replyCount = i;
        accountIndex = j;
        // replyCount is 0 for a new message, which gets a From list. Replies keep the account
        // given by accountIndex and get no list.
        if(replyCount == 0)
        {
            if(accounts.size() == 0)
            {
                accountList = null;
            } else
            {
                accountList = new List("From", 1);
                for(int l = 0; l < accounts.size(); l++)
                {
                    ServerSettings serversettings = (ServerSettings)accounts.elementAt(l);
                    accountList.append(serversettings.format(), null);
                }

                // An index of -1 falls back to the first account. An index past the end leaves
                // nothing preselected.
                if(accountIndex == -1)
                    accountIndex = 0;
                if(accountIndex < accountList.size())
                    accountList.setSelectedIndex(accountIndex, true);
                accountList.setCommandListener(this);
                // With a single account, Cancel is offered. With several, Back leads into the rest
                // of compose.
                if(accountList.size() == 1)
                {
                    confirmPending = false;
                    accountList.addCommand(cancelCommand);
                } else
                {
                    confirmPending = true;
                    accountList.addCommand(backCommand);
                }
                accountList.addCommand(okCommand);
            }
        } else
        {
            accountList = null;
        }
        shortcutForm = createForm("Subject");
        shortcutForm.append(createTextField("Subject", s, 1024, 0));
        shortcutForm.addCommand(cancelCommand);
        // The From command is offered only when there is more than one account to choose between.
        if(accountList != null && accountList.size() > 1)
            shortcutForm.addCommand(fromCommand);
        shortcutForm.addCommand(toCommand);
        shortcutForm.addCommand(ccCommand);
        shortcutForm.addCommand(bccCommand);
        shortcutForm.addCommand(bodyCommand);
        if(addressBookHelper != null)
            shortcutForm.addCommand(attachmentsCommand);
        shortcutForm.addCommand(saveCommand);
        shortcutForm.addCommand(saveExitCommand);
        shortcutForm.addCommand(addressCommand);
        shortcutForm.setCommandListener(this);
        bodyBox = new TextBox("Msg Body", null, 4096, 0);
        bodyBox.setString(s1);
        bodyBox.addCommand(cancelCommand);
        if(accountList != null && accountList.size() > 1)
            bodyBox.addCommand(fromCommand);
        bodyBox.addCommand(toCommand);
        bodyBox.addCommand(ccCommand);
        bodyBox.addCommand(bccCommand);
        bodyBox.addCommand(subjectCommand);
        if(addressBookHelper != null)
            bodyBox.addCommand(attachmentsCommand);
        bodyBox.addCommand(expandCommand);
        bodyBox.addCommand(saveCommand);
        bodyBox.addCommand(saveExitCommand);
        bodyBox.addCommand(addressCommand);
        bodyBox.setCommandListener(this);
        showAttachments(vector, true);
        toList = null;
        if(aemailaddress == null)
        {
            toRecipients = null;
        } else
        {
            toRecipients = new Vector();
            for(int i1 = 0; i1 < aemailaddress.length; i1++)
            {
                EmailAddress emailaddress = aemailaddress[i1];
                toRecipients.addElement(emailaddress);
            }

        }
        ccList = null;
        if(aemailaddress1 == null)
        {
            ccRecipients = null;
        } else
        {
            ccRecipients = new Vector();
            for(int j1 = 0; j1 < aemailaddress1.length; j1++)
            {
                EmailAddress emailaddress1 = aemailaddress1[j1];
                ccRecipients.addElement(emailaddress1);
            }

        }
        // Cc and Bcc are built before To, and each uses the flags of this call. Because the lists
        // were reset to null just above, the flags take effect.
        ccList = buildRecipientList(ccList, ccRecipients, "Cc", flag, flag1, flag2);
        bccList = null;
        if(aemailaddress2 == null)
        {
            bccRecipients = null;
        } else
        {
            bccRecipients = new Vector();
            for(int k1 = 0; k1 < aemailaddress2.length; k1++)
            {
                EmailAddress emailaddress2 = aemailaddress2[k1];
                bccRecipients.addElement(emailaddress2);
            }

        }
        bccList = buildRecipientList(bccList, bccRecipients, "Bcc", flag, flag1, flag2);
        toList = buildRecipientList(toList, toRecipients, "To", flag, flag1, flag2);
        sendForm = null;
    }

    private void showCompose()
    {
        // A new message needs an account. When there are several accounts and this is not a draft,
        // the From list is shown first.
        if(replyCount <= 0)
        {
            if(accountList == null)
            {
                showAlert((byte)106, (byte)3, "You must configure an email account first by selecting: 'Accounts'");
                return;
            }
            homeScreen = shortcutForm;
            if(accountList.size() > 1 && currentDraftId == -1)
            {
                display.setCurrent(accountList);
                return;
            }
        }
        display.setCurrent(shortcutForm);
    }

    // Appends the "[account]" tag once when several folders are selected.
    private boolean appendSender(boolean flag, StringBuffer stringbuffer, ServerSettings serversettings, boolean flag1, boolean flag2, boolean flag3)
    {
        if(flag)
        {
            // flag1 records that the tag was already written, so each later call with the same
            // flag1 writes nothing more. The tag appears only when more than one folder is
            // selected.
            if(!flag1 && countSelected(folderList) > 1)
            {
                if(flag2)
                    stringbuffer.append("\n");
                stringbuffer.append((new StringBuffer()).append("[").append(((EmailAddress) (serversettings)).format()).append("]").toString());
                if(flag3)
                    stringbuffer.append("\n");
            }
            // This is set whenever flag holds, even if nothing was appended, so a single-folder
            // view also marks the tag as handled.
            flag1 = true;
        }
        return flag1;
    }

    private void appendMessageFields(boolean flag, StringBuffer stringbuffer, HistoryEntry historyentry, int i, ServerSettings serversettings)
    {
        boolean flag1 = false;
        // i is a bit mask of fields: 2 adds the title, 1 the sender, 4 the date. The fields are
        // written in that order whatever the bit order, so i = 7 gives title, sender, date.
        if((i & 2) == 2)
        {
            stringbuffer.append((new StringBuffer()).append(historyentry.title).append(" \n").toString());
            flag1 = appendSender(flag, stringbuffer, serversettings, false, false, true);
        }
        if((i & 1) == 1)
        {
            // When the sender has no display name, the bare address is shown instead.
            if(historyentry.sender.name == null || historyentry.sender.name.length() == 0)
                stringbuffer.append((new StringBuffer()).append(historyentry.sender.address).append("\n").toString());
            else
                stringbuffer.append((new StringBuffer()).append(historyentry.sender.name).append("\n").toString());
            flag1 = appendSender(flag, stringbuffer, serversettings, flag1, false, true);
        }
        if((i & 4) == 4 && historyentry.date != null && historyentry.date.length() != 0)
        {
            stringbuffer.append((new StringBuffer()).append(historyentry.date).append(" \n").toString());
            flag1 = appendSender(flag, stringbuffer, serversettings, flag1, false, true);
        }
        // This last call puts the tag just before the body when no field bit (2 title, 1 sender, 4
        // date) wrote it. For example, i = 0 with two folders selected gives "[account]\n"
        // followed by the body.
        appendSender(flag, stringbuffer, serversettings, flag1, false, true);
        if(historyentry.body != null && historyentry.body.length() != 0)
            stringbuffer.append((new StringBuffer()).append(historyentry.body).append("\n").toString());
        // Strip trailing newlines
        if(stringbuffer != null)
        {
            int j;
            // Trailing newlines are trimmed from the end one at a time, so an all-newline buffer
            // ends up empty and an empty buffer is left as it is.
            for(; (j = stringbuffer.length()) > 0; stringbuffer = stringbuffer.deleteCharAt(j - 1))
                if(stringbuffer.charAt(j - 1) != '\n')
                    break;
        }
    }

    private void sendMessage(String s, boolean flag)
    {
        // State is cleared before the worker starts. currentUrl2 keeps the text that was sent, for
        // later use.
        resetState();
        startWorker((byte)5, true, true, (byte)1, settings.notify);
        currentUrl2 = s;
        sendText(s);
        worker.start();
    }

    private static boolean containsCode(int i)
    {
        boolean flag = false;
        // A mode of 0 or less, or no id array, means no code matches. settings.mode is used as the
        // count of ids, so it must not be larger than selectedIds.length.
        if(settings.mode <= 0 || settings.selectedIds == null)
            return flag;
        for(int j = 0; j < settings.mode; j++)
            if(settings.selectedIds[j] == i)
                return true;

        return flag;
    }

}
