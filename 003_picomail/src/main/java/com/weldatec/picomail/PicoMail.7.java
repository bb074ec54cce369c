package com.weldatec.picomail;
import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.file.FileSystemAccess;
import com.weldatec.messaging.MessageSenderBase;
import com.weldatec.mms.MmsSenderBase;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;


public class PicoMail extends MIDlet implements ByteCallback,CommandListener,ItemCommandListener,ItemStateListener,RecordComparator 
{
    public static long bytesReceivedMonth = 0L;
    public static long bytesSentMonth     = 0L;

    private static Display display;

    private List messageList;
    private int  messageIndex;
    private List folderList;
    private int  folderIndex;

    private MediaPlayerForm capture;
    private String          currentUrl;

    private Vector history;
    private int    accountIndex;

    private List mainMenu      = null;
    private List contactList   = null;
    private List accountList;
    private List phraseList;
    private List ccList;
    private List attachmentList;

    private Displayable homeScreen;

    private Vector contactsVector = new Vector();

    private Form accountForm      = null;
    private Form advancedSettingsForm     = null;
    private Form dialogFormA = null;
    private Form dialogFormB     = null;
    private Form dialogFormC     = null;
    private Form confirmForm    = null;

    public static int currentState = 0;

    private Form        phoneForm;
    private Displayable alternateScreen;
    private Form        accountsMenuForm;
    private StringItem  toField = null;
    private String      attachmentName;
    private int         priority;

    /** Message priority selection form */
    private Form priorityForm;

    private Form settingsForm;

    public static boolean attachedFiles;
    public static boolean busy2;
    public static byte[]  buffer;

    private Form phraseForm;

    private static Command cmdDeliveryOptions  = new Command("Delivery options", Command.SCREEN, 12);
    private static Command cmdPriority         = new Command("Priority", Command.SCREEN, 10);
    private static Command cmdImport           = new Command("Import", Command.SCREEN, 99);
    private static Command cmdSendTo           = new Command("Send to", Command.SCREEN, 2);
    private static Command cmdContacts         = new Command("Contacts", Command.SCREEN, 2);
    private static Command cmdSendSms          = new Command("Send SMS", Command.SCREEN, 9);
    private static Command attachFileCommand   = new Command("Attach file", Command.SCREEN, 1);
    private static Command cmdRemoveAttachment = new Command("Remove attachment", Command.SCREEN, 2);
    private static Command cmdRemoveImage      = new Command("Remove image", Command.SCREEN, 2);
    private static Command cmdSend             = new Command("Send", Command.SCREEN, 11);
    private static Command cmdSnapPhoto        = new Command("Snap photo", Command.SCREEN, 1);
    static final   Command stopCommand         = new Command("Stop", Command.SCREEN, 1);
    static final   Command okCommand           = new Command("Ok", Command.OK, 1);
    private static Command cancelCommand       = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand             = new Command("Save", Command.SCREEN, 2);
    private static Command backCommand         = new Command("Back", Command.BACK, 98);
    private static Command addCommand;
    private static Command cmdPhone            = new Command("Phone", Command.SCREEN, 11);
    private static Command cmdEdit             = new Command("Edit", Command.SCREEN, 11);
    private static Command cmdDelete;

    private String emailAddress;
    private Object selectedItem;

    private TextField   nameField;
    private TextField   popPort;
    private TextField   phraseField;
    private TextField   addressField;
    private ChoiceGroup popProtocol;
    private ChoiceGroup deliveryChoice;
    private ChoiceGroup folderChoice;
    private int         folderIndex;
    private int         lastTypeIndex;
    private TextField   folderField;

    private Vector  activeEntries;
    private String  activeStore;
    private Command lastCommand2;

    /** Preferences storage */
    public static MailOptions settings;

    private ContactEditor currentSettings;

    public static String appName;
    public static String appName;

    public static ContactSource       cacheStore;
    public static FileSystemAccess      addressBookHelper;
    public static CameraController formStore;
    public static MessageSenderBase       smsService;
    public static MmsSenderBase     contactLookup;

    private void dispatchCommand(Command command)
    {
        // Selecting a list entry means Edit, unless settings are read-only; in that case
        // SELECT_COMMAND falls through and matches no branch.
        if(command == List.SELECT_COMMAND && !settings.readOnly)
        {
            command = cmdEdit;
        }

        lastCommand2 = command;

        // Every per-dialog reference is dropped before System.gc so forms from the previous action
        // can be collected. Each branch below then rebuilds only what it needs.
        emailAddress  = null;
        selectedItem  = null;
        accountForm      = null;
        advancedSettingsForm     = null;
        dialogFormA = null;
        dialogFormB     = null;
        dialogFormC     = null;
        nameField     = null;
        popPort    = null;
        phraseField    = null;
        addressField    = null;
        confirmForm    = null;
        popProtocol    = null;
        deliveryChoice  = null;
        folderChoice = null;
        folderIndex  = -1;
        lastTypeIndex  = -1;
        folderField    = null;
        currentSettings = null;
        System.gc();

        if( command == addCommand )
        {
            selectedItem = null;
            showEditForm((Displayable) null, (Displayable) null);
        }
        else if(command == cmdEdit)
        {
            selectedItem = activeEntries.elementAt(contactList.getSelectedIndex());
            showEditForm((Displayable) null, (Displayable) null);
        }
        else if(command == cmdDelete)
        {
            // With settings.fullscreen set, deletion goes through confirmation type 2. Otherwise
            // it happens at once.
            if(settings.fullscreen)
            {
                EmailAddress address0 = (EmailAddress)activeEntries.elementAt(contactList.getSelectedIndex());
                String str = replacePlaceholder("Are you sure you want to delete '%1'?",  address0.format());
                showConfirm((byte) 2, str);
            }
            else
            {
                deleteSelectedAccount();
            }
        }
        else if(command == backCommand)
        {
            display.setCurrent(mainMenu);
        }
        else if(command == cmdPhone)
        {
            EmailAddress optionRecord = (EmailAddress)activeEntries.elementAt(contactList.getSelectedIndex());
            // A contact without a phone number (kept in group) cannot open the Phone form.
            if(optionRecord.group == null || optionRecord.group.length() == 0)
            {
                showAlert((byte) -114, (byte) 3, replacePlaceholder("Missing phone number for contact: '%1'",  optionRecord.format()));
                return;
            }

            alternateScreen = display.getCurrent();
            phoneForm = createForm("Phone");
            String phone = (optionRecord == null) ? null : optionRecord.group;
            TextField phoneNumber = createTextField("Phone #: ", phone, 32, TextField.PHONENUMBER);
            phoneForm.append(phoneNumber);
            showContactForm(phoneForm, true, optionRecord);
            phoneForm.addCommand(cmdContacts);
            phoneForm.addCommand(cmdPhone);
            phoneForm.addCommand(cancelCommand);
            phoneForm.setCommandListener(this);
            display.setCurrent(phoneForm);
        }
        else if(command == cmdSendSms)
        {
            EmailAddress optionRecord3 = (EmailAddress)activeEntries.elementAt(contactList.getSelectedIndex());
            // SMS needs a usable address. The alert text depends on which send service exists, and
            // with neither service no alert is shown.
            if(hasAddress(optionRecord3))
            {
                buildSmsForm(optionRecord3, null, null, null);
            }
            else
            {
                if(contactLookup != null)
                {
                    showAlert((byte) -88, (byte) 3, replacePlaceholder("To send message, a phone number or email address is required for contact: '%1'",  optionRecord3.format()));
                }
                else if(smsService != null)
                {
                    showAlert((byte) -114, (byte) 3, replacePlaceholder("Missing phone number for contact: '%1'",  optionRecord3.format()));
                }
                return;
            }
        }
        else if(command == cmdImport)
        {
            importContacts(false);
        }
    }

    private boolean isLastStepSent(byte type)
    {
        if(history != null && history.size() > 0)
        {
            FormSection fs = (FormSection)history.lastElement();
            if(fs != null)
            {
                // True only when the most recent history entry has type 4. Empty or missing
                // history gives false.
                if(fs.type == 4)
                {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void restoreLastScreen()
    {
        if(history != null && history.size() > 0)
        {
            FormSection fs = (FormSection)history.lastElement();
            if(fs != null)
            {
                // Shows the last history form without removing it from history.
                display.setCurrent(fs.form);
            }
        }
    }

    private void showContactForm(Form nextScreen, boolean enableDelete, EmailAddress item)
    {
        // A single contact is wrapped in a one-element array. A null contact passes null, so no
        // recipient is preselected.
        EmailAddress[] items = null;

        if(item != null)
        {
            items = new EmailAddress[1];
            items[0] = item;
        }
        startCompose(0, -1, items, null, null, null, null,
                          null, null, -1,
                          enableDelete, enableDelete || contactLookup == null, false);
        // Set after showRecipientForm so that this form, not whatever that call chose, becomes the
        // home screen.
        homeScreen = nextScreen;
    }

    private void buildSmsForm(EmailAddress record, String attachmentName, byte[] imageBytes, String messageText)
    {
        // Starting a new SMS discards earlier delivery options, so sending falls back to settings
        // defaults. Priority resets to Normal (1).
        settingsForm        = null;
        priority            = 1;
        this.attachmentName = attachmentName;
        buffer              = imageBytes;

        alternateScreen = display.getCurrent();
        accountsMenuForm = createForm("Send SMS");
        // The message field must stay item 0: cancel and send read it back with get(0).
        TextField textField4 = createTextField("Msg: ", messageText, settings.maxChars, TextField.ANY);
        accountsMenuForm.append(textField4);

        if(contactLookup != null)
        {
            StringItem vm   = new StringItem("Priority: ", null);
            String     item = null;
            // Priority 0 is High, 1 is Normal and 2 is Low, matching the index order of the
            // priority choice group.
            if(priority == 0)
            {
                item = "High";
            }
            else if(priority == 1)
            {
                item = "Normal";
            }
            else
            {
                item = "Low";
            }
            vm.setText(item + "\n");
            accountsMenuForm.append(vm);
        }

        if(contactLookup != null && addressBookHelper != null)
        {
            StringItem details = new StringItem("Attachments: ", null);
            attachedFiles = false;
            details.setText("None\n");
            accountsMenuForm.addCommand(attachFileCommand);
            accountsMenuForm.append(details);
        }
        if (contactLookup != null)
        {
            if (formStore != null)
            {
                accountsMenuForm.addCommand(cmdSnapPhoto);
            }
            if (buffer == null)
            {
                accountsMenuForm.append(new StringItem("Image: ", "None\n"));
                busy2 = false;
            }
            else
            {
                try
                {
                    // If the image bytes cannot be decoded, the image is dropped and the form
                    // shows no Image item.
                    ImageItem item2 = new ImageItem("Image: ", Image.createImage(buffer, 0, buffer.length), ImageItem.LAYOUT_DEFAULT, "[image]");
                    accountsMenuForm.append(item2);
                    accountsMenuForm.addCommand(cmdRemoveImage);
                    // busy records that an image is shown. captureMedia then omits the
                    // remove-image command it would otherwise pass.
                    busy2 = true;
                }
                catch (Exception e)
                {
                    buffer = null;
                }
            }
        }

        toField = new StringItem("To: ", null);
        if(record != null)
        {
            toField.setText(record.format() + "\n");
        }
        else
        {
            toField.setText("None\n");
        }
        accountsMenuForm.append(toField);

        showContactForm(accountsMenuForm, false, record);

        if(contactLookup != null)
        {
            accountsMenuForm.addCommand(cmdPriority);
        }
        accountsMenuForm.addCommand(cmdSendTo);

        homeScreen = accountsMenuForm;
        if(contactLookup == null || addressBookHelper == null)
        {
            // Without both services there is nothing to attach, so any earlier attachment list is
            // discarded and cannot be sent.
            attachmentList = null;
        }
        accountsMenuForm.addCommand(cancelCommand);

        if(contactLookup != null)
        {
            accountsMenuForm.addCommand(cmdDeliveryOptions);
        }
        accountsMenuForm.addCommand(cmdSend);

        accountsMenuForm.setCommandListener(this);
        display.setCurrent(accountsMenuForm);
    }

    private void addRecentContact(EmailAddress address2)
    {
        EmailAddress address3 = findMatchingContact(address2, contactsVector);
        if(address3 != null)
        {
            // The usage count is raised, and activeEntries and activeStore are pointed at the
            // contacts store before saving this record. Contacts not found in contactsVector are
            // left untouched.
            address3.order ++;
            activeEntries  = contactsVector;
            activeStore    = "c";
            saveRecord(address3);
        }
    }

    private void captureMedia()
    {
        // settings.confirmDelete selects still-image capture. When it is off, video capture is
        // used.
        if (settings.confirmDelete)
        {
            currentUrl = "capture://image";
        }
        else
        {
            currentUrl = "capture://video";
        }

        capture = new MediaPlayerForm(display, currentUrl, accountsMenuForm, false, formStore, busy2 ? null : cmdRemoveImage);
        capture.setCommandListener(this);
        display.setCurrent(capture);

        // startCamera returns an error text or null. On error the alert replaces the capture
        // screen.
        String error = capture.startCamera();
        if (error != null)
        {
            showAlert((byte) -106, (byte) 3, error);
            return;
        }

        display.setCurrent(capture);
    }

    private void handleCommand(Command command)
    {
        if(command == cancelCommand)
        {
            // Cancel leaves at once when the message is empty. Otherwise it asks confirmation type
            // 10.
            String text = ((TextField)accountsMenuForm.get(0)).getString();
            if(text == null || text.length() == 0)
            {
                display.setCurrent(alternateScreen);
            }
            else
            {
                showConfirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
            }
        }
        else if(command == cmdSendTo)
        {
            updateToList();
        }
        else if (command == cmdSend)
        {
            // Collect the phone numbers (or email addresses) of the checked recipients
            Vector recipients = new Vector();
            int size = ccList.size();
            if(size > 0)
            {
                boolean[] flags = new boolean[size];
                if(ccList.getSelectedFlags(flags) > 0)
                {
                    for(int index = 0; index < size; index++)
                    {
                        if(flags[index])
                        {
                            boolean added = false;
                            EmailAddress recipient = new EmailAddress(ccList.getString(index));
                            // The group field holds the phone number and is preferred. The email
                            // address is used only when contactLookup is present, because
                            // smsService can only reach phone numbers. A checked entry with
                            // neither is skipped silently.
                            if(recipient.group != null && recipient.group.length() != 0)
                            {
                                recipients.addElement(new String(recipient.group));
                                added = true;
                            }
                            else if(recipient.address != null && recipient.address.length() != 0 && contactLookup != null)
                            {
                                recipients.addElement(new String(recipient.address));
                                added = true;
                            }
                            if(added)
                            {
                                // Only recipients that were actually added bump their usage count
                                // in the contacts store.
                                addRecentContact(recipient);
                            }
                        }
                    }
                }
            }

            if(recipients.size() == 0)
            {
                showAlert((byte) -111, (byte) 3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
                return;
            }

            String text = ((TextField)accountsMenuForm.get(0)).getString();
            // An empty message is never sent; the alert returns before any progress screen is
            // shown.
            if(text == null || text.length() == 0)
            {
                showAlert((byte) -99, (byte) 3, "'Msg' field is empty");
                return;
            }

            String messageBody = text;

            boolean encrypt        = settings.encrypt;
            boolean sortDescending = settings.sortDescending;
            // settingsForm is null until Delivery options is opened for this message, so the
            // stored defaults apply. Otherwise item 0 is the MULTIPLE choice group: index 0 is
            // read notification and index 1 is anonymous sending.
            if(settingsForm != null)
            {
                ChoiceGroup otherChoice = (ChoiceGroup)settingsForm.get(0);
                encrypt        = otherChoice.isSelected(0);
                sortDescending = otherChoice.isSelected(1);
            }

            List normalVector0  = attachmentList;
            int  thisPriority2  = priority;

            showProgress("Sending message...");

            boolean phoneOnly = hasUnconfiguredAccount(recipients);
            // Route choice: any attachment, image, non-normal priority, delivery option or
            // recipient flagged by hasUnconfiguredAccount needs the media path. A plain message
            // goes through sendMessage. When contactLookup is absent, smsService is the only
            // fallback, and the extras are then ignored.
            if(contactLookup != null && (
                    (normalVector0 != null && normalVector0.size() > 0) ||
                    buffer != null ||
                    phoneOnly ||
                    thisPriority2 != 1 ||
                    encrypt ||
                    sortDescending))
            {
                String audio = null;
                if(buffer != null)
                {
                    if(attachmentName == null)
                    {
                        if(appName == null)
                        {
                            audio = capture.getImageType();
                        }
                        else
                        {
                            // Reduce the capture encoding (e.g. "encoding=image/jpeg ...") to the image type
                            int index = appName.indexOf(' ');
                            if(index == -1)
                            {
                                audio = new String(appName).trim();
                            }
                            else
                            {
                                audio = new String(appName.substring(0, index)).trim();
                            }
                            index = audio.indexOf('=');
                            if(index != -1)
                            {
                                audio = audio.substring(index + 1).trim();
                            }
                            if(audio.startsWith("image/") || audio.startsWith("IMAGE/"))
                            {
                                if(audio.length() > 6)
                                {
                                    audio = audio.substring(6);
                                }
                                else
                                {
                                    audio = "jpg";
                                }
                            }
                        }
                    }
                    else
                    {
                        if(attachmentName == null || attachmentName.length() == 0)
                        {
                            audio = "jpg";
                        }
                        else
                        {
                            // The type comes from the lowercased file extension, with anything
                            // from '(' on dropped. For example, "Pic.PNG(1)" gives "png". A name
                            // with no dot, or ending in a dot, falls back to "jpg".
                            String file  = new String(attachmentName.toLowerCase());
                            int    index = file.lastIndexOf('.');
                            if(index != -1 && index + 1 < file.length())
                            {
                                audio = file.substring(index + 1);
                                index = audio.indexOf('(');
                                if(index != -1)
                                {
                                    audio = audio.substring(0, index).trim();
                                }
                            }
                            else
                            {
                                audio = "jpg";
                            }
                        }
                    }
                }
                contactLookup.configure(display, addressBookHelper, recipients,
                                        phoneOnly, messageBody, thisPriority2,
                                        encrypt, sortDescending, settings.greeting,
                                        normalVector0, buffer, audio,
                                        alternateScreen, accountsMenuForm);
            }
            else if(contactLookup != null)
            {
                contactLookup.sendSimple(display,           //display
                                          recipients,        //addressesTo
                                          messageBody,       //messageText
                                          settings.greeting, //thisSubject
                                          alternateScreen,   //parent
                                          accountsMenuForm); //progressForm
            }
            else if(smsService != null)
            {
                smsService.send(display,           //display
                                       recipients,        //addressesTo
                                       messageBody,       //messageText
                                       alternateScreen,   //parent
                                       accountsMenuForm); //progressForm
            }
        }
        else if(command == attachFileCommand)
        {
            addressBookHelper.openBrowser(this,
                                          display,
                                          attachmentList,
                                          false,
                                          accountsMenuForm, //screenToReturn
                                          attachedFiles ? null : cmdRemoveAttachment,
                                          settings.readOnly,
                                          settings.fullscreen);
        }
        else if(command == cmdSnapPhoto)
        {
            // An existing image is replaced only after confirmation type 11.
            if(buffer == null)
            {
                captureMedia();
            }
            else
            {
                showConfirm((byte) 11, "This will replace the current image, proceed?");
            }
        }
        else if(command == cmdRemoveAttachment)
        {
            if(attachmentList != null)
            {
                display.setCurrent(attachmentList);
            }
        }
        else if(command == cmdRemoveImage)
        {
            // Confirmation type 24 is used only when settings.fullscreen is set.
            if(settings.fullscreen)
            {
                showConfirm((byte) 24, "Are you sure you want to remove this image?");
            }
            else
            {
                resetImage();
            }
        }
        else if(command == cmdPriority)
        {
            priorityForm = createForm("Message Priority");
            ChoiceGroup group = new ChoiceGroup("Message priority: ", Choice.EXCLUSIVE, new String[]{"High", "Normal", "Low"}, null);
            // priority is used directly as the choice index, so it must stay in 0..2.
            group.setSelectedIndex(priority, true);
            priorityForm.append(group);

            priorityForm.addCommand(okCommand);
            priorityForm.addCommand(cancelCommand);
            priorityForm.setCommandListener(this);
            display.setCurrent(priorityForm);
        }
        else if(command == cmdDeliveryOptions)
        {
            // The form is built once per message, so choices made earlier are kept when it is
            // reopened.
            if(settingsForm == null)
            {
                settingsForm      = createForm("Delivery options");
                ChoiceGroup group = new ChoiceGroup("Delivery options", Choice.MULTIPLE, new String[]{"Get notified when message is read", "Send anonymously"}, null);
                group.setSelectedIndex(0, settings.encrypt);
                group.setSelectedIndex(1, settings.sortDescending);
                settingsForm.append(group);
                settingsForm.addCommand(okCommand);
                settingsForm.setCommandListener(this);
            }
            display.setCurrent(settingsForm);
        }
    }

    private void showPhraseForm(String title, String shortcut, String phrase)
    {
        phraseForm = new Form(title);
        // The shortcut is capped at 16 characters and the phrase at 512, which keeps each well
        // under the writeUTF size limit.
        phraseForm.append(createTextField("Shortcut", shortcut, 16, TextField.ANY));
        phraseForm.append(createTextField("Phrase", phrase, 512, TextField.ANY));
        phraseForm.setCommandListener(this);
        phraseForm.addCommand(saveCommand);
        phraseForm.addCommand(cancelCommand);
        display.setCurrent(phraseForm);
    }

    /**
     * Adds or updates a shortcut and its phrase in the store of saved phrases.
     *
     * @param id the RMS index of the phrase to update, -1 for adding a new phrase
     * @param shortcut the shortcut alias
     * @param phrase the text the shortcut resolves to
     */
    private static void savePhrase(int id, String shortcut, String phrase)
    {
        //Serialize the data into a byte array:
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream      dos  = new DataOutputStream(baos);
        boolean success = true;
        try
        {
            if(shortcut != null && shortcut.length() != 0)
            {
                dos.writeUTF(shortcut);
            }
            else
            {
                dos.writeUTF("");
            }
            if(phrase != null && phrase.length() != 0)
            {
               dos.writeUTF(phrase);
            }
            else
            {
               dos.writeUTF("");
            }
        }
        catch(IOException ioException)
        {
            success = false;
        }

        //Serialization complete. Check for success:
        if(!success)
        {
            return;
        }
        RecordStore fl  = null;
        try
        {
            //Open the record store:
            fl = RecordStore.openRecordStore("PicoMaily", true);

            //Write the serialized record:
            byte []    bytes  = baos.toByteArray();
            // id -1 appends a new record. Any other value overwrites that record id, which must
            // already exist.
            if(id != -1)
            {
                fl.setRecord(id, bytes, 0, bytes.length);
            }
            else
            {
                fl.addRecord(bytes, 0, bytes.length);
            }
        }
        catch(Exception e)
        {
            // Any RecordStore failure is dropped silently. The caller gets no sign that the phrase
            // was not saved, and the finally block still closes the store.
            return;
        }
        //Finished, close the RecordStore:
        finally
        {
            closeRecordResources(null, fl);
        }
    }
}
