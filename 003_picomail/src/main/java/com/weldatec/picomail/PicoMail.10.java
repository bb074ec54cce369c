package com.weldatec.picomail;

import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.file.FileSystemAccess;
import com.weldatec.messaging.MessageSenderBase;
import com.weldatec.mms.MmsSenderBase;
import java.io.DataInputStream;
import java.util.Vector;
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
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoMail extends MIDlet implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {
    private static Display display;

    public static FileSystemAccess addressBookHelper;

    private MediaPlayerForm capture;

    private String currentUrl;

    public static MailOptions settings;

    public static String serverHost;

    private DataInputStream contentStream = null;

    private boolean busy = false;

    private String confirmAction;

    public static String labelSuffix;

    public static long lastSyncTime = 0L;

    public static long bytesReceivedMonth = 0L;

    public static String accountName;

    public static String appVersion;

    private String currentUrl2;

    private boolean flagA;

    private byte encoding;

    private boolean flagB;

    private Vector contactsVector = new Vector();

    public static int pendingRequests = 0;

    public static String attachmentPath;

    public static boolean debugEnabled;

    public static boolean busy2;

    private static Font listFont;

    static final Command stopCommand = new Command("Stop", 1, 1);

    private Form editForm;

    private static Command smsUrlCommand = new Command("SMS URL", 1, 99);

    private static Command saveMessageCommand = new Command("Save msg", 1, 99);

    private static Command savePageCommand = new Command("Save page", 1, 99);

    private static Command reloadCommand = new Command("Reload", 1, 100);

    private static Command topCommand = new Command("Top", 1, 3);

    private static Command bottomCommand = new Command("Bottom", 1, 4);

    private static Command yesCommand = new Command("Yes", 1, 1);

    private static Command noCommand = new Command("No", 1, 2);

    static final Command okCommand = new Command("Ok", 4, 1);

    private static Command okItemCommand = new Command("Ok", 4, 2);

    private static Command saveCommand = new Command("Save", 1, 2);

    private static Command backCommand = new Command("Back", 2, 98);

    private static Command cmdDelete;

    private static Command openLinkCommand;

    private static Command markReadCommand;

    private static Command deleteCommand;

    public static MessageSenderBase smsService;

    private ServerRequest worker = null;

    private Form composeForm;

    private Vector history;

    private Form settingsForm;

    private List folderList2;

    public static CameraController formStore;

    public static MmsSenderBase contactLookup;

    public static byte[] buffer;

    private static Command findCommand = new Command("Find", 1, 101);

    private static Command detailsCommand = new Command("Details", 1, 99);

    private static Command replyCommand = new Command("Reply", 1, 89);

    private static Command replyAllCommand = new Command("Reply all", 1, 90);

    private static Command forwardCommand = new Command("Forward", 1, 91);

    private void showPage(byte kind) {
        String label = null;

        if (this.busy)
            label = "Zoom Image";
        else if (kind == 5 || kind == 10)
            label = this.currentUrl2;
        else if (kind == 18)
            label = "OCR Results";
        if (label == null)
            label = "Msg Body";

        FormSection section = new FormSection(this.settings.compressAttachments ? this : null, label,
                this.currentUrl2, kind, this.flagA, this.encoding, this.flagB);

        // Keep the number of saved pages below the configured limit
        if (this.contentStream == null && this.settings.notify && this.settings.copies > 0) {
            int count = 0;
            FormSection saved;
            for (int i = 0, len = this.history.size(); i < len; i++) {
                if ((saved = (FormSection) this.history.elementAt(i)) == null || saved.data == null)
                    continue;
                count++;
            }
            if (count >= this.settings.copies) {
                count = count - this.settings.copies + 1;
                for (int i = 0, len = this.history.size(); i < len && count > 0; i++) {
                    if ((saved = (FormSection) this.history.elementAt(i)) == null || saved.data == null)
                        continue;
                    count--;
                    saved.data = null;
                    ((Displayable) saved.form).removeCommand(savePageCommand);
                    ((Displayable) saved.form).removeCommand(saveMessageCommand);
                }
            }
        }
        this.history.addElement(section);
        ((Displayable) section.form).setCommandListener(this);
        ((Displayable) section.form).addCommand(backCommand);
        ((Displayable) section.form).addCommand(stopCommand);
        if (this.settings.autoSync) {
            ((Displayable) section.form).addCommand(topCommand);
            ((Displayable) section.form).addCommand(bottomCommand);
        }
        ((Displayable) section.form).setTicker(new Ticker("Loading..."));

        if (section.type == 5 && this.settings.autoSync) {
            if (section.title != null && section.title.indexOf('#') == -1)
                display.setCurrent(section.form);
        } else
            display.setCurrent(section.form);
        boolean addedContacts = false;
        String anchorLabel = null;
        try {
            Vector sectionStack = new Vector();
            boolean addGap = false;
            Vector gotoIds = null;
            boolean gapPending = false;

            // Read page elements until the stream ends
            while (true) {
                if (gapPending) {
                    gapPending = false;
                    addGap = true;
                }
                try {
                    byte tag = this.readByte();
                    Item item = null;
                    Command command = null;
                    boolean isButton = false;
                    switch (tag) {
                        case 1: {
                            byte style = this.readByte();
                            String text = this.readString();
                            // Strip leading line breaks and spaces, remembering a line break
                            while (text != null && text.length() != 0) {
                                if (text.charAt(0) == '\n') {
                                    addGap = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }
                                    text = text.substring(1);
                                    continue;
                                }
                                if (text.charAt(0) != ' ')
                                    break;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(1);
                            }
                            // Strip trailing line breaks and spaces, a line break applies to the next element
                            while (text != null && text.length() != 0) {
                                int length = text.length();
                                if (text.charAt(length - 1) == '\n') {
                                    gapPending = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }
                                    text = text.substring(0, length - 1);
                                    continue;
                                }
                                if (text.charAt(length - 1) != ' ')
                                    break;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(0, length - 1);
                            }
                            if (text != null && text.length() != 0) {
                                appendSpacer(section, addGap);
                                StringItem textItem = new StringItem(null, text);
                                section.rows.addElement(new MenuEntry(null, textItem, (byte) 11, null, (String) null,
                                        gotoIds));
                                gotoIds = null;
                                applyFont(textItem, style);
                                if (addGap) {
                                    addGap = false;
                                    textItem.setLayout(16640);
                                }
                                section.form.append(textItem);
                            }
                            break;
                        }

                        case 2: {
                            String name = this.readString();
                            String url = this.readString();
                            int length = this.readInt();
                            byte[] data = null;
                            boolean isImage = false;
                            if (length != -1) {
                                data = this.readBytes(length);
                                isImage = this.readBoolean();
                            }
                            if (data != null) {
                                try {
                                    item = new ImageItem(name, Image.createImage(data, 0, length), 0, name);
                                } catch (Exception e) {
                                    item = null;
                                }
                            }
                            if (item == null)
                                item = new StringItem(null, name, 2);
                            if (item != null) {
                                if (addressBookHelper != null && this.contentStream == null) {
                                    command = new Command("Save attachment", 8, 4);
                                    item.addCommand(command);
                                    section.rows.addElement(new MenuEntry(command, item, (byte) 10, name, url,
                                            null));
                                }
                                if (isImage) {
                                    if (this.contentStream == null || !isIpAddress(url)) {
                                        Command fullsizeCommand = new Command("Fullsize image", 8, 3);
                                        item.addCommand(fullsizeCommand);
                                        section.rows.addElement(new MenuEntry(fullsizeCommand, item, (byte) 7,
                                                name, url, null));
                                        Command ocrCommand = new Command("OCR image", 8, 5);
                                        item.addCommand(ocrCommand);
                                        section.rows.addElement(new MenuEntry(ocrCommand, item, (byte) 8, name,
                                                url, null));
                                        command = new Command("Zoom image", 8, 1);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 5, name, url,
                                                null));
                                    }
                                    if (contactLookup != null) {
                                        command = new Command("SMS image", 8, 4);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 12, name, data,
                                                null));
                                    }
                                    break;
                                }
                                if (this.contentStream == null) {
                                    command = new Command("Select", 8, 1);
                                    item.addCommand(command);
                                    section.rows.addElement(new MenuEntry(command, item, (byte) 1, name, url,
                                            null));
                                }
                            }
                            break;
                        }

                        case 3: {
                            boolean placeholder = this.readBoolean();
                            byte[] data;
                            String src;
                            String link;
                            if (!placeholder) {
                                isButton = this.readBoolean();
                                data = this.readBytes(this.readInt());
                                src = this.readString();
                                link = this.readString();
                            } else {
                                isButton = false;
                                data = null;
                                src = this.readString();
                                link = this.readString();
                            }
                            if (placeholder) {
                                item = createImageItem(section);
                            } else {
                                try {
                                    item = new ImageItem(null, Image.createImage(data, 0, data.length), 0, null);
                                } catch (Exception e) {
                                    item = null;
                                }
                            }
                            if (item != null) {
                                if (isButton)
                                    item.setLayout(item.getLayout() | 0x200 | 0x4000);
                                if (isButton) {
                                    command = new Command("Open", 8, 1);
                                    section.rows.addElement(new MenuEntry(command, item, (byte) 3, src, src,
                                            gotoIds));
                                } else {
                                    if (!this.busy && !placeholder && (this.contentStream == null || !isIpAddress(src))) {
                                        Command fullsizeCommand = new Command("Fullsize image", 8, 3);
                                        item.addCommand(fullsizeCommand);
                                        section.rows.addElement(new MenuEntry(fullsizeCommand, item, (byte) 7, src,
                                                src, gotoIds));
                                        command = new Command("OCR image", 8, 5);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 8, src, src,
                                                null));
                                    }
                                    if (addressBookHelper != null && !placeholder) {
                                        command = new Command("Save image", 8, 4);
                                        item.addCommand(command);
                                        String saveName;
                                        if (this.busy)
                                            saveName = this.currentUrl2;
                                        else
                                            saveName = src;
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 10, saveName,
                                                data, null));
                                    }
                                    if (contactLookup != null && !placeholder) {
                                        command = new Command("SMS image", 8, 4);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 12, src, data,
                                                null));
                                    }
                                    if (!this.busy && !placeholder && (this.contentStream == null || !isIpAddress(src))) {
                                        command = new Command("Zoom image", 8, 2);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 5, src, src,
                                                null));
                                    }
                                    if (link != null && link.length() != 0) {
                                        command = new Command("Select link", 8, 1);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 2, src, link,
                                                null));
                                    }
                                }
                                gotoIds = null;
                            }
                            break;
                        }

                        case 4: {
                            isButton = this.readBoolean();
                            String text = this.readString();
                            String link = this.readString();
                            byte style = this.readByte();
                            while (text != null && text.length() != 0 && text.charAt(0) == '\n') {
                                addGap = true;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(1);
                            }
                            while (text != null && text.length() != 0) {
                                int length = text.length();
                                if (text.charAt(length - 1) == '\n') {
                                    gapPending = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }
                                    text = text.substring(0, length - 1);
                                    continue;
                                }
                                if (text.charAt(length - 1) != ' ')
                                    break;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(0, length - 1);
                            }
                            if (text == null || text.length() == 0) {
                                text = link;
                                if (link == null || text.length() == 0)
                                    break;
                            }
                            appendSpacer(section, addGap);
                            item = new StringItem(null, text, 1);
                            if (isButton)
                                item.setLayout(16896);
                            applyFont((StringItem) item, style);
                            boolean isMailto = false;
                            String address = null;
                            if (!isButton && link != null && link.length() != 0 && link.startsWith("mailto:")
                                    && (address = stripHeaderPrefix(link)) != null && address.length() != 0) {
                                isMailto = true;
                                command = new Command(new StringBuffer().append("Email '").append(text).append("'")
                                        .toString(), 8, 1);
                            }
                            if (command == null)
                                command = new Command("Select link", 8, 1);
                            section.rows.addElement(new MenuEntry(command, item, isButton ? (byte) 3 : (byte) 2,
                                    link, link, gotoIds));
                            gotoIds = null;
                            EmailAddress contact;
                            if (isMailto && (smsService != null || contactLookup != null)
                                    && (contact = findMatchingContact(new EmailAddress(address), this.contactsVector)) != null) {
                                if (hasAddress(contact)) {
                                    Command smsCommand = new Command(new StringBuffer().append("SMS '").append(text)
                                            .append("'").toString(), 8, 2);
                                    item.addCommand(smsCommand);
                                    section.rows.addElement(new MenuEntry(smsCommand, item, (byte) 12, address,
                                            address, null));
                                }
                                if (contact.group != null && contact.group.length() != 0) {
                                    Command phoneCommand = new Command(new StringBuffer().append("Phone '")
                                            .append(text).append("'").toString(), 8, 2);
                                    item.addCommand(phoneCommand);
                                    section.rows.addElement(new MenuEntry(phoneCommand, item, (byte) 13, address,
                                            address, null));
                                }
                            }
                            break;
                        }

                        case 5:
                            ((Displayable) section.form).setTitle(this.readString());
                            break;

                        case 6:
                            this.editForm = createForm(this.readString());
                            this.editForm.append(this.readString());
                            this.confirmAction = this.readString();
                            ((Displayable) this.editForm).addCommand(yesCommand);
                            ((Displayable) this.editForm).addCommand(noCommand);
                            ((Displayable) this.editForm).setCommandListener(this);
                            display.setCurrent(this.editForm);
                            break;

                        case 7: {
                            addedContacts = true;
                            String name = this.readString();
                            String address = this.readString();
                            String key = this.readString();
                            name = cleanName(name);
                            EmailAddress ei = new EmailAddress(-1, name, address, key);
                            if (ei.address == null || ei.address.length() == 0)
                                break;
                            if (addRecipient(ei))
                                section.form.append(new StringBuffer().append("Added: ")
                                        .append(ei.format()).append("\n").toString());
                            else
                                section.form.append(new StringBuffer().append("Duplicate: ")
                                        .append(ei.format()).append(", ").append("skipping").append("\n")
                                        .toString());
                            break;
                        }

                        case 8: {
                            String lastView = this.readString();
                            if (lastView != null && lastView.length() != 0) {
                                this.settings.lastView = lastView;
                                saveSettings();
                            }
                            break;
                        }

                        case 9: {
                            String url = this.readString();
                            try {
                                this.platformRequest(url);
                            } catch (Exception e) {
                                showAlert((byte) 0x7a, (byte) 1, "Cannot display this URL");
                            }
                            break;
                        }

                        case 10: {
                            Folder container = new Folder();
                            container.url = this.readString();
                            container.selected = this.readBoolean();
                            sectionStack.addElement(container);
                            addGap = true;
                            break;
                        }

                        case 11: {
                            byte fieldType = this.readByte();
                            String text = null;
                            UiItem choiceField = null;
                            if (fieldType == 3 && this.readBoolean())
                                choiceField = new UiItem(fieldType, this.readBytes(this.readInt()));
                            int count = 0;
                            String value = null;
                            String defaultText = null;
                            if (choiceField == null) {
                                if (fieldType != 5 && fieldType != 7)
                                    text = this.readString();
                                if (fieldType == 4)
                                    value = this.readString();
                                else
                                    count = this.readInt();
                                if (fieldType == 4) {
                                    choiceField = new UiItem(fieldType, text, value);
                                } else if (fieldType != 5 && fieldType != 7) {
                                    choiceField = new UiItem(fieldType, text, count);
                                } else {
                                    int listType;
                                    if (fieldType == 5)
                                        listType = 1;
                                    else
                                        listType = 2;
                                    List list = new List("View list", listType);
                                    String[] labels = null;
                                    String[] values = null;
                                    if (count > 0) {
                                        labels = new String[count];
                                        values = new String[count];
                                    }
                                    for (int row = 0; row < count; row++) {
                                        labels[row] = this.readString();
                                        values[row] = this.readString();
                                        int index = list.append(this.readString(), null);
                                        if ((this.settings.rangeEnd & 0x01) == 0)
                                            list.setFont(index, listFont);
                                        if (this.readBoolean())
                                            list.setSelectedIndex(index, true);
                                    }
                                    choiceField = new UiItem(fieldType, list, labels, values, okItemCommand,
                                            this);
                                }
                                if ((defaultText = this.readString()) == null || defaultText.length() == 0)
                                    defaultText = null;
                            }
                            if (sectionStack.size() > 0) {
                                Folder openSection = (Folder) sectionStack.lastElement();
                                openSection.items.addElement(choiceField);
                                switch (choiceField.type) {
                                    case 1:
                                    case 2: {
                                        choiceField.item = createTextField(null, defaultText, choiceField.index,
                                                choiceField.type == 2 ? 0x10000 : 0);
                                        Command clearCommand = new Command("Clear", 8, 1);
                                        choiceField.item.addCommand(clearCommand);
                                        section.rows.addElement(new MenuEntry(clearCommand, choiceField.item,
                                                (byte) 17, null, (String) null, null));
                                        choiceField.item.setItemCommandListener(this);
                                        section.form.append(choiceField.item);
                                        break;
                                    }

                                    case 3:
                                        if (choiceField.data == null) {
                                            item = new StringItem(null, choiceField.label, 2);
                                            ((StringItem) item).setFont(listFont);
                                        } else
                                            try {
                                                item = new ImageItem(null, Image.createImage(choiceField.data, 0,
                                                        choiceField.data.length), 0, "Submit");
                                            } catch (Exception e) {
                                                item = null;
                                            }
                                        command = new Command("Submit", 8, 1);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 4, null,
                                                new StringBuffer().append("").append(openSection.id).toString(),
                                                gotoIds));
                                        gotoIds = null;
                                        break;

                                    case 5:
                                    case 7:
                                        choiceField.item = new StringItem(null, "View list", 2);
                                        item = choiceField.item;
                                        ((StringItem) item).setFont(listFont);
                                        command = new Command("Select", 8, 1);
                                        section.rows.addElement(new MenuEntry(command, item,
                                                choiceField.type == 5 ? (byte) 14 : (byte) 16, choiceField,
                                                gotoIds));
                                        gotoIds = null;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                        }

                        case 12:
                            if (sectionStack.size() > 0) {
                                Folder finished = (Folder) sectionStack.lastElement();
                                sectionStack.removeElement(finished);
                                section.choices.addElement(finished);
                            }
                            break;

                        case 13: {
                            String phone = this.readString();
                            String url = this.readString();
                            item = new StringItem(null, phone, 1);
                            ((StringItem) item).setFont(listFont);
                            command = new Command("Phone", 8, 1);
                            section.rows.addElement(new MenuEntry(command, item, (byte) 6, url, url, gotoIds));
                            gotoIds = null;
                            break;
                        }

                        case 14:
                            this.currentUrl = this.readString();
                            ((Displayable) section.form).setTitle(this.currentUrl);
                            this.capture = new MediaPlayerForm(display, this.currentUrl, section.form, true,
                                    formStore, null);
                            ((Displayable) this.capture).setCommandListener(this);
                            display.setCurrent(this.capture);
                            if (!this.capture.startPlayback()) {
                                this.capture.shutdown(false);
                                break;
                            }
                            if (addressBookHelper != null)
                                ((Displayable) this.capture).addCommand(saveCommand);
                            break;

                        case 15:
                            if (gotoIds == null)
                                gotoIds = new Vector();
                            gotoIds.addElement(this.readString());
                            break;

                        case 16: {
                            int count;
                            if ((count = this.readInt()) > 0) {
                                boolean multiple = this.readBoolean();
                                String title = "View list";
                                String name = this.readString();
                                List listDef = new List(title, multiple ? 2 : 1);
                                String[] labels = new String[count];
                                String[] filters = new String[count];
                                for (int row = 0; row < count; row++) {
                                    labels[row] = name;
                                    int index = listDef.append(this.readString(), null);
                                    if ((this.settings.rangeEnd & 0x01) == 0)
                                        listDef.setFont(index, listFont);
                                    filters[row] = this.readString();
                                    if (this.readBoolean())
                                        listDef.setSelectedIndex(index, true);
                                }
                                UiItem option = new UiItem((byte) 6, listDef, labels, filters,
                                        okItemCommand, this);
                                if (sectionStack.size() > 0) {
                                    Folder myList = (Folder) sectionStack.lastElement();
                                    myList.items.addElement(option);
                                }
                                item = new StringItem(null, title, 2);
                                ((StringItem) item).setFont(listFont);
                                option.item = item;
                                command = new Command("Select", 8, 1);
                                section.rows.addElement(new MenuEntry(command, item, (byte) 15, option, gotoIds));
                                gotoIds = null;
                            }
                            break;
                        }

                        case 17:
                            anchorLabel = this.readString();
                            break;

                        case 18: {
                            int count;
                            if ((count = this.readInt()) > 0) {
                                String title = replacePlaceholder("(%1) links",
                                        new StringBuffer().append("").append(count).toString());
                                List optList = new List(title, 3);
                                optList.addCommand(backCommand);
                                optList.addCommand(openLinkCommand);
                                optList.setCommandListener(this);
                                String[] targets = new String[count];
                                boolean[] checks = new boolean[count];
                                for (int row = 0; row < count; row++) {
                                    checks[row] = this.readBoolean();
                                    String linkText;
                                    if ((linkText = this.readString()) == null || linkText.length() == 0)
                                        linkText = "link";
                                    targets[row] = this.readString();
                                    this.readByte();
                                    optList.append(linkText, null);
                                }
                                item = new StringItem(null, title, 2);
                                ((StringItem) item).setFont(listFont);
                                command = new Command("Select", 8, 1);
                                section.rows.addElement(new MenuEntry(command, item, (byte) 18,
                                        new ListSelection(optList, targets, checks), gotoIds));
                                gotoIds = null;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    if (item != null && command != null) {
                        item.setDefaultCommand(command);
                        item.setItemCommandListener(this);
                    }
                    if (item != null) {
                        if (addGap) {
                            addGap = false;
                            item.setLayout(16640);
                        }
                        section.form.append(item);
                    }
                    if (isButton) {
                        Spacer spacer = new Spacer(1, 8);
                        spacer.setLayout(16896);
                        section.form.append(spacer);
                    }
                    Item anchorItem;
                    if (anchorLabel != null && (anchorItem = findAnchorItem(section, anchorLabel)) != null) {
                        anchorLabel = null;
                        setCurrentItemOrForm(anchorItem, section.form);
                    }
                } catch (IllegalArgumentException arge) {
                }
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }
        } finally {
            this.busy = false;
        }

        Displayable current;
        if (section.type == 5 && this.settings.autoSync && (current = display.getCurrent()) != section.form) {
            boolean setForm = true;
            if (section.rows != null) {
                int len = section.rows.size();
                for (int i = 0; i < len; i++) {
                    MenuEntry pal = (MenuEntry) section.rows.elementAt(i);
                    if (pal.action == 18 && ((ListSelection) pal.data).list == current) {
                        setForm = false;
                        break;
                    }
                    UiItem field;
                    if ((pal.action == 14 || pal.action == 15 || pal.action == 16)
                            && (field = (UiItem) pal.data) != null && field.list == current) {
                        setForm = false;
                        break;
                    }
                }
            }
            if (setForm)
                display.setCurrent(section.form);
        }

        ((Displayable) section.form).removeCommand(stopCommand);

        if (section.rows != null) {
            int i = 0;
            int len = section.rows.size();
            MenuEntry pal;
            while (i < len) {
                pal = (MenuEntry) section.rows.elementAt(i);
                if (pal.item instanceof StringItem)
                    break;
                i++;
            }
            if (i < len)
                ((Displayable) section.form).addCommand(findCommand);
        }

        if (kind == 10 && "myinfo://".equals(this.currentUrl2))
            ((Displayable) section.form).addCommand(okCommand);
        if (this.contentStream == null) {
            if (kind == 4) {
                if (this.settings.notify)
                    ((Displayable) section.form).addCommand(saveMessageCommand);
                ((Displayable) section.form).addCommand(cmdDelete);
                ((Displayable) section.form).addCommand(replyCommand);
                ((Displayable) section.form).addCommand(replyAllCommand);
                ((Displayable) section.form).addCommand(forwardCommand);
                ((Displayable) section.form).addCommand(detailsCommand);
                ((Displayable) section.form).addCommand(markReadCommand);
                ((Displayable) section.form).addCommand(deleteCommand);
            } else if (this.settings.notify && !"myinfo://".equals(this.currentUrl2))
                ((Displayable) section.form).addCommand(savePageCommand);
        }
        if ((kind == 5) && this.contentStream == null && !"myinfo://".equals(this.currentUrl2))
            ((Displayable) section.form).addCommand(reloadCommand);
        ((Displayable) section.form).setTicker(null);
        if (this.contentStream == null && this.settings.notify)
            section.data = this.worker.getRecordedBytes();
        if (this.contentStream != null) {
            try {
                this.contentStream.close();
            } catch (Exception e) {
            }
            this.contentStream = null;
        }
        if (addedContacts)
            clearRecipients();
        if ((kind == 5 || kind == 10) && (smsService != null || contactLookup != null) && this.currentUrl2 != null
                && this.currentUrl2.length() != 0)
            ((Displayable) section.form).addCommand(smsUrlCommand);
    }

}
