package com.weldatec.picomail;

import com.weldatec.filebrowser.FileBrowserFactory;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * MIDlet that shows mail and fetched pages as forms and sends each request as a queued stream
 * before reader.start(). It also serves as the record comparator and as the command and item-state
 * listener.
 */
public class PicoMail extends MIDlet
    implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
    /**
     * Escapes reserved URL characters for a query value. A space becomes '+', and '%' is escaped
     * so existing escapes are not read twice. Other characters, non-ASCII included, pass through
     * unchanged. A null string gives "", so a missing value still yields "name=".
     */
    private static String urlEncode(String s)
    {
        if (s == null)
            return "";
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        do
        {
            if (i >= s.length())
                break;
            switch (s.charAt(i))
            {
            case 32: // ' '
                stringbuffer.append("+");
                break;

            case 37: // '%'
                stringbuffer.append("%25");
                break;

            case 38: // '&'
                stringbuffer.append("%26");
                break;

            case 43: // '+'
                stringbuffer.append("%2B");
                break;

            case 44: // ','
                stringbuffer.append("%2C");
                break;

            case 47: // '/'
                stringbuffer.append("%2F");
                break;

            case 91: // '['
                stringbuffer.append("%5B");
                break;

            case 93: // ']'
                stringbuffer.append("%5D");
                break;

            case 58: // ':'
                stringbuffer.append("%3A");
                break;

            case 59: // ';'
                stringbuffer.append("%3B");
                break;

            case 61: // '='
                stringbuffer.append("%3D");
                break;

            case 63: // '?'
                stringbuffer.append("%3F");
                break;

            case 64: // '@'
                stringbuffer.append("%40");
                break;

            case 33: // '!'
                stringbuffer.append("%21");
                break;

            case 42: // '*'
                stringbuffer.append("%2A");
                break;

            case 39: // '\''
                stringbuffer.append("%27");
                break;

            case 40: // '('
                stringbuffer.append("%28");
                break;

            case 41: // ')'
                stringbuffer.append("%29");
                break;

            case 36: // '$'
                stringbuffer.append("%24");
                break;

            case 35: // '#'
                stringbuffer.append("%23");
                break;

            default:
                stringbuffer.append(s.charAt(i));
                break;
            }
            i++;
        } while (true);
        return stringbuffer.toString();
    }

    /**
     * Builds "name=value&name=value" from fields of type 1, 2 or 4 only. Type 4 takes its stored
     * value and types 1 and 2 take the text of their TextField. If there are no fields, the result
     * is an empty string.
     */
    private String buildQueryString(MailItem mailitem)
    {
        StringBuffer stringbuffer = new StringBuffer();
        Vector vector = mailitem.fields;
        int i;
        if (vector != null && (i = vector.size()) > 0)
        {
            // The first pass counts the fields that will be emitted, so '&' goes only between
            // pairs and never after the last one.
            int j = 0;
            for (int k = 0; k < i; k++)
            {
                FormField formfield = (FormField)vector.elementAt(k);
                if (formfield.type == 1 || formfield.type == 2 || formfield.type == 4)
                    j++;
            }

            for (int l = 0; l < i; l++)
            {
                FormField formfield1 = (FormField)vector.elementAt(l);
                if (formfield1.type == 1 || formfield1.type == 2 || formfield1.type == 4)
                {
                    String s = formfield1.name;
                    String s1;
                    if (formfield1.type == 4)
                        s1 = urlEncode(formfield1.value);
                    else
                        s1 = urlEncode(((TextField) (formfield1.item)).getString());
                    stringbuffer.append(new StringBuffer().append(s).append("=").append(s1).toString());
                    j--;
                    if (j > 0)
                        stringbuffer.append("&");
                }
            }

        }
        return stringbuffer.toString();
    }

    /**
     * Records the activated item on the current top screen so the position can be restored later.
     * This does nothing unless position tracking is on and a screen is on the stack.
     */
    private void addItemToPage(Item item)
    {
        if (settings.trackPosition)
        {
            if (item != null && attachments != null && attachments.size() > 0)
            {
                ScreenState screenstate = (ScreenState)attachments.lastElement();
                if (screenstate != null)
                {
                    if (screenstate.visitedItems == null)
                        screenstate.visitedItems = new Vector();
                    screenstate.visitedItems.addElement(item);
                }
            }
        }
    }

    /**
     * Accepts only digits and '.', so "1.2" and "3" pass and "1a" fails. A null or empty string
     * counts as numeric. Such targets are fetched as message parts instead of URLs.
     */
    private static boolean isNumeric(String s)
    {
        if (s == null || s.length() == 0)
            return true;
        int i;
        for (i = 0; i < s.length() && (s.charAt(i) == '.' || Character.isDigit(s.charAt(i))); i++);
        if (i == s.length())
            return true;
        else
            return false;
    }

    /**
     * Resolves the fragment after the first '#' to a menu entry item. "top" and "bottom" mean the
     * first and last entries, and any other name is searched among each entry's anchors. A missing
     * fragment, an empty fragment or no entries gives null.
     */
    private static Item findAnchorItem(ScreenState screenstate, String s)
    {
        if (s == null || s.length() == 0 || screenstate.menuEntries == null)
            return null;
        int i = s.indexOf('#');
        if (i == -1)
            return null;
        if (i + 1 >= s.length())
            return null;
        String s1 = s.substring(i + 1);
        Vector vector;
        MenuEntry menuentry;
        if ("top".equals(s1))
        {
            vector = screenstate.menuEntries;
            if (vector != null && vector.size() > 0)
            {
                menuentry = (MenuEntry)vector.elementAt(0);
                if (menuentry != null)
                    return menuentry.item;
            }
        } else
        if ("bottom".equals(s1))
        {
            vector = screenstate.menuEntries;
            if (vector != null && vector.size() > 0)
            {
                menuentry = (MenuEntry)vector.elementAt(vector.size() - 1);
                if (menuentry != null)
                    return menuentry.item;
            }
        } else
        {
            for (int j = 0; j < screenstate.menuEntries.size(); j++)
            {
                MenuEntry menuentry1 = (MenuEntry)screenstate.menuEntries.elementAt(j);
                if (menuentry1.anchors != null)
                {
                    int k = menuentry1.anchors.size();
                    for (int l = 0; l < k; l++)
                        if (s1.equals((String)menuentry1.anchors.elementAt(l)))
                            return menuentry1.item;

                }
            }

        }
        return null;
    }

    public void commandAction(Command command, Item item)
    {
        // The action is taken from the top screen's menu entry whose command matches. A command
        // with no matching entry does nothing.
        ScreenState screenstate = (ScreenState)attachments.lastElement();
        if (screenstate.menuEntries != null)
        {
            for (int i = 0; i < screenstate.menuEntries.size(); i++)
            {
                MenuEntry menuentry = (MenuEntry)screenstate.menuEntries.elementAt(i);
                if (command != menuentry.command)
                    continue;
                // Stops any running request before a new sender is created, so only one is active.
                stopSender();
                MessageSummary messagesummary = null;
                ContactRecord contactrecord = null;
                byte byte0 = 1;
                boolean flag = true;
                // While viewing a message, the proxy and connection mode come from its account.
                // Other screens read the proxy choice from the account form or the selected
                // bookmark.
                if (isSelectedIndex(0) && accountSelector2 != null)
                {
                    messagesummary = getMessageSummary(-1);
                    contactrecord = (ContactRecord)accounts.elementAt(messagesummary.accountIndex);
                }
                if (contactrecord == null)
                {
                    if (isSelectedIndex(4))
                        flag = ((ChoiceGroup) (accountForm.get(1))).isSelected(0);
                    else
                    if (isSelectedIndex(3))
                        flag = ((Account)bookmarks.elementAt(bookmarksList.getSelectedIndex())).useProxy;
                } else
                {
                    flag = contactrecord.useProxy;
                    byte0 = contactrecord.connectionMode;
                }
                if (menuentry.type == 1)
                {
                    // Types 1, 5, 7, 8 and 10 call sendEntry on messagesummary, so they assume a
                    // message is open.
                    currentUrl = null;
                    addItemToPage(item);
                    createSender((byte)4, true, flag, byte0);
                    sendEntry(messagesummary.accountIndex);
                    queueString(messagesummary.mailbox);
                    queueInt(messagesummary.messageNumber);
                    queueString(menuentry.target);
                    reader.start();
                    return;
                }
                if (menuentry.type == 2)
                {
                    if (menuentry.target != null && menuentry.target.startsWith("mailto:"))
                    {
                        if (accounts.size() == 0)
                        {
                            showAlert((byte)106, (byte)3, "You must configure an email account first by selecting: 'Accounts'");
                            return;
                        }
                        // 7 is the length of "mailto:". An address is taken only if something
                        // follows the prefix.
                        String s = menuentry.target.substring(7);
                        if (s != null && s.length() != 0)
                        {
                            EmailAddress aemailaddress[] = new EmailAddress[1];
                            aemailaddress[0] = new EmailAddress(-1, "", s, "");
                            // With no open message, -1 is passed as the account index.
                            int j = (messagesummary = getMessageSummary(-1)) != null ? messagesummary.accountIndex : -1;
                            showMessageEditor(0, j, aemailaddress, null, null, null, null, null, null, -1);
                            openNewMessage();
                        } else
                        {
                            showAlert((byte)116, (byte)3, "Invalid mailto: URL");
                        }
                        return;
                    }
                    addItemToPage(item);
                    focusedItem = null;
                    String s1 = screenstate.url;
                    String s2 = menuentry.target;
                    String s3 = s1;
                    // Same-page anchors are only resolved locally when position tracking is on.
                    boolean flag1 = false;
                    // A link counts as same-page when its part before the last '#' equals the
                    // current URL without its fragment. For example, "p.html#x" on "p.html#top"
                    // matches.
                    if (settings.trackPosition && s2 != null && s2.length() != 0 && s3 != null && s3.length() != 0)
                    {
                        int j1 = s2.lastIndexOf('#');
                        if (j1 != -1)
                        {
                            String s4 = s2.substring(0, j1);
                            int k = s3.lastIndexOf('#');
                            String s5;
                            if (k == -1)
                                s5 = s3;
                            else
                                s5 = s3.substring(0, k);
                            if (s5.equals(s4))
                                flag1 = true;
                        }
                    }
                    if (flag1)
                        focusedItem = findAnchorItem(screenstate, menuentry.target);
                    // If no local anchor was found, the whole target is fetched.
                    if (focusedItem == null)
                    {
                        createSender((byte)5, true, flag, byte0);
                        currentUrl = menuentry.target;
                        queueString(menuentry.target);
                        reader.start();
                        return;
                    }
                    currentUrl = menuentry.target;
                    showItemOrForm(focusedItem, screenstate.form);
                    return;
                }
                if (menuentry.type == 5)
                {
                    navigatingFromLink = true;
                    addItemToPage(item);
                    // A numeric target names a part of the current message, so the request
                    // includes account, mailbox and message number. Any other target is fetched as
                    // a URL.
                    if (isNumeric(menuentry.target))
                    {
                        currentUrl = menuentry.name;
                        createSender((byte)4, true, flag, byte0);
                        sendEntry(messagesummary.accountIndex);
                        queueString(messagesummary.mailbox);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                    } else
                    {
                        createSender((byte)5, true, flag, byte0);
                        queueString(menuentry.target);
                        currentUrl = menuentry.target;
                    }
                    reader.start();
                    return;
                }
                if (menuentry.type == 7)
                {
                    addItemToPage(item);
                    // Always uses the proxy. The boolean tells the server whether a message
                    // reference or a URL follows.
                    createSender((byte)17, true, true, byte0);
                    cookieHeader = menuentry.name;
                    if (isNumeric(menuentry.target))
                    {
                        queueBoolean(true);
                        sendEntry(messagesummary.accountIndex);
                        queueString(messagesummary.mailbox);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                    } else
                    {
                        queueBoolean(false);
                        queueString(menuentry.target);
                    }
                    reader.start();
                    return;
                }
                if (menuentry.type == 10)
                {
                    // With no attachment data held, the attachment is downloaded from the server.
                    // Otherwise it is saved locally straight away.
                    if (menuentry.data == null)
                    {
                        attachmentName = menuentry.name;
                        createSender((byte)22, true, false, (byte)0);
                        sendEntry(messagesummary.accountIndex);
                        queueString(messagesummary.mailbox);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                        reader.start();
                    } else
                    {
                        actionHandler.startSave(this, menuentry.data, extractFolderName(menuentry.name), display, null);
                    }
                    return;
                }
                if (menuentry.type == 8)
                {
                    // The request is queued here but not started. The language list is shown
                    // first, and its OK handler is left to send it.
                    createSender((byte)18, true, true, byte0);
                    addItemToPage(item);
                    if (isNumeric(menuentry.target))
                    {
                        queueBoolean(true);
                        sendEntry(messagesummary.accountIndex);
                        queueString(messagesummary.mailbox);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                    } else
                    {
                        queueBoolean(false);
                        queueString(menuentry.target);
                        currentUrl = menuentry.target;
                    }
                    // The list order must match the language indexes the request expects.
                    folderList = new List("Document language", 1);
                    String as[] = {
                        "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech", "Danish", "Dutch", "English", "Finnish", "French", "German", 
                        "Greek", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish", "Portuguese", 
                        "Romanian", "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"
                    };
                    for (int l = 0; l < as.length; l++)
                        folderList.append(as[l], null);

                    folderList.addCommand(okCommand);
                    folderList.addCommand(backCommand);
                    folderList.setCommandListener(this);
                    display.setCurrent(folderList);
                    return;
                }
                if (menuentry.type == 3)
                {
                    try
                    {
                        platformRequest(menuentry.target);
                    }
                    catch (Exception exception1)
                    {
                        showAlert((byte)117, (byte)1, "Opening this advertisement was cancelled");
                    }
                    return;
                }
                if (menuentry.type == 6)
                {
                    try
                    {
                        platformRequest(menuentry.target);
                    }
                    catch (Exception exception)
                    {
                        showAlert((byte)119, (byte)3, "PicoMail was unable to place this phone call");
                    }
                    return;
                }
                if (menuentry.type == 4)
                {
                    MailItem mailitem = null;
                    // Forms are matched by comparing the target with the form id in decimal text.
                    // An unknown id does nothing.
                    Enumeration enumeration = screenstate.mailItems.elements();
                    do
                    {
                        if (!enumeration.hasMoreElements())
                            break;
                        MailItem mailitem1 = (MailItem)enumeration.nextElement();
                        if (menuentry.target.equals(new StringBuffer().append("").append(mailitem1.id).toString()))
                        {
                            mailitem = mailitem1;
                            break;
                        }
                    } while (true);
                    if (mailitem != null)
                    {
                        String s6 = buildQueryString(mailitem);
                        addItemToPage(item);
                        if (!mailitem.post)
                        {
                            // For GET, the query is appended after '?' only when non-empty. For
                            // POST, the body is queued separately, "" when empty.
                            StringBuffer stringbuffer = new StringBuffer(mailitem.action);
                            if (s6 != null && s6.length() != 0)
                                stringbuffer.append(new StringBuffer().append("?").append(s6).toString());
                            createSender((byte)5, true, flag, byte0);
                            queueString(stringbuffer.toString());
                            currentUrl = stringbuffer.toString();
                            reader.start();
                        } else
                        {
                            createSender((byte)10, true, flag, byte0);
                            queueString(mailitem.action);
                            queueString(s6 != null ? s6 : "");
                            currentUrl = mailitem.action;
                            reader.start();
                        }
                    }
                    return;
                }
                return;
            }

        }
    }

    public void itemStateChanged(Item item)
    {
        ContactRecord contactrecord = (ContactRecord)accountSettings;
        // Picking a connection security choice rewrites the two port presets, 80/8080 or 443/8443.
        // Index 2 leaves them unchanged.
        if (item == authGroup2)
        {
            ChoiceGroup choicegroup1 = (ChoiceGroup)advancedSettingsForm.get(2);
            switch (((ChoiceGroup)item).getSelectedIndex())
            {
            case 0: // '\0'
                choicegroup1.set(0, "80", null);
                choicegroup1.set(1, "8080", null);
                break;

            case 1: // '\001'
                choicegroup1.set(0, "443", null);
                choicegroup1.set(1, "8443", null);
                break;

            case 2: // '\002'
                break;
            }
            return;
        }
        // Switching the incoming protocol relabels the fields and fills in the stored server and
        // port for that protocol. incomingProtocols must have an entry for every choice index 0-3.
        if (item == encodingGroup)
        {
            int i = 0;
            String s = null;
            switch (((ChoiceGroup)item).getSelectedIndex())
            {
            case 0: // '\0'
                s = contactrecord.popServer;
                i = contactrecord.popPort;
                break;

            case 1: // '\001'
                s = contactrecord.popSecureServer;
                i = contactrecord.popSecurePort;
                break;

            case 2: // '\002'
                s = contactrecord.imapServer;
                i = contactrecord.imapPort;
                break;

            case 3: // '\003'
                s = contactrecord.imapSecureServer;
                i = contactrecord.imapSecurePort;
                break;
            }
            int j = ((ChoiceGroup)item).getSelectedIndex();
            hostField.setLabel(new StringBuffer().append(incomingProtocols[j]).append(" Username").toString());
            nameField.setLabel(new StringBuffer().append(incomingProtocols[j]).append(" Server").toString());
            nameField.setString(s);
            addressField.setLabel(new StringBuffer().append(incomingProtocols[j]).append(" Port").toString());
            Object obj = null;
            // A port of 0 or less leaves the field empty instead of showing "0".
            if (i > 0)
                obj = new StringBuffer().append("").append(i).toString();
            addressField.setString(((String) (obj)));
            updateSelectionFields();
            return;
        }
        if (item == authGroup)
        {
            String s1 = null;
            int k = 0;
            switch (((ChoiceGroup)item).getSelectedIndex())
            {
            case 0: // '\0'
                s1 = contactrecord.smtpServer;
                k = contactrecord.smtpPort;
                break;

            case 1: // '\001'
                s1 = contactrecord.smtpSecureServer;
                k = contactrecord.smtpSecurePort;
                break;
            }
            int l = ((ChoiceGroup)item).getSelectedIndex();
            passwordField.setLabel(new StringBuffer().append(outgoingProtocols[l]).append(" Server").toString());
            passwordField.setString(s1);
            pathField.setLabel(new StringBuffer().append(outgoingProtocols[l]).append(" Port").toString());
            Object obj1 = null;
            if (k > 0)
                obj1 = new StringBuffer().append("").append(k).toString();
            pathField.setString(((String) (obj1)));
        }
    }

    /**
     * Orders records by their first UTF string, ignoring case. If that string is blank, the next
     * string is used. A read failure reports the first record as greater.
     */
    public int compare(byte rec1[], byte rec2[])
    {
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(rec1));
        DataInputStream datainputstream1 = new DataInputStream(new ByteArrayInputStream(rec2));
        try
        {
            String s = datainputstream.readUTF();
            String s1 = datainputstream1.readUTF();
            if (s == null || s.trim().length() == 0)
                s = datainputstream.readUTF();
            if (s1 == null || s1.trim().length() == 0)
                s1 = datainputstream1.readUTF();
            String s2 = s.toLowerCase();
            String s3 = s1.toLowerCase();
            int i = s2.compareTo(s3);
            if (i > 0)
                return 1;
            return i >= 0 ? 0 : -1;
        }
        catch (IOException e)
        {
            return 1;
        }
    }

    // The arguments are not used; the request type and flags are fixed.
    static void sendPageNotice(PicoMail pico, byte byte1, boolean _bool, boolean _bool1, byte byte0)
    {
        pico.createSender((byte)9, false, true, (byte)2);
    }

    static List getFolderChooser(PicoMail pico)
    {
        return pico.fromList;
    }

    static int getPageNumber(PicoMail pico)
    {
        return pico.defaultFromIndex;
    }

    /**
     * Queues account fields in a fixed order that the reader must read in the same order. The
     * account name is queued as text, and the rest as strings and an int.
     */
    static void restoreAccount(PicoMail pico, int i)
    {
        ContactRecord contactrecord = (ContactRecord)pico.accounts.elementAt(i);
        pico.queueText(contactrecord.accountName);
        pico.queueString(contactrecord.emailAddress);
        pico.queueString(contactrecord.userName);
        pico.queueString(contactrecord.password);
        pico.queueInt(contactrecord.protocol);
        pico.queueString(contactrecord.incomingServer);
        pico.queueString(contactrecord.outgoingServer);
        pico.queueString(contactrecord.outgoingUserName);
        pico.queueString(contactrecord.outgoingPassword);
        pico.queueString(contactrecord.replyTo);
        pico.queueString(contactrecord.signature);
    }

    static int getSelectedIndex2(PicoMail pico)
    {
        return pico.currentIndex;
    }

    static void setStatusByte(PicoMail pico, byte byte0)
    {
        pico.queueByte(byte0);
    }

    static void setFlagOf(PicoMail pico, boolean flag)
    {
        pico.queueBoolean(flag);
    }

    static void setPageIndex(PicoMail pico, int i)
    {
        pico.sendEntry(i);
    }

    static String getLastFolder(PicoMail pico)
    {
        return pico.lastError;
    }

    static void setTitleOf(PicoMail pico, String s)
    {
        pico.queueString(s);
    }

    static int getMessageCount(PicoMail pico)
    {
        return pico.messageCount;
    }

    static void setSelectedIndex2(PicoMail pico, int i)
    {
        pico.queueInt(i);
    }

    static TextBox getBodyBox(PicoMail pico)
    {
        return pico.subjectBox;
    }

    static List getRecipientList(PicoMail pico)
    {
        return pico.toList;
    }

    /**
     * Queues the count of selected entries, then a name and address for each selected one. A null
     * list queues just 0.
     */
    static void applySelection(PicoMail pico, List list)
    {
        if (list == null)
        {
            pico.queueInt(0);
        } else
        {
            boolean aflag[] = new boolean[list.size()];
            // getSelectedFlags both fills aflag and returns the count, so the count always matches
            // the pairs that follow.
            pico.queueInt(list.getSelectedFlags(aflag));
            for (int i = 0; i < aflag.length; i++)
                if (aflag[i])
                {
                    EmailAddress emailaddress = new EmailAddress(list.getString(i));
                    pico.queueText(emailaddress.name);
                    pico.queueText(emailaddress.address);
                }

        }
    }

    static List getContactList(PicoMail pico)
    {
        return pico.ccList;
    }

    static List getAttachmentList(PicoMail pico)
    {
        return pico.bccList;
    }

    static TextBox getSubjectBox(PicoMail pico)
    {
        return pico.bodyBox;
    }

    static FileBrowserFactory getActionHandler(PicoMail pico)
    {
        return pico.actionHandler;
    }

    static List getMailboxList(PicoMail pico)
    {
        return pico.attachmentList;
    }

    static void sendWorkerBytes(PicoMail pico, byte abyte0[])
    {
        pico.reader.queueBody(abyte0);
    }

    static void startWorker(PicoMail pico)
    {
        pico.reader.start();
    }

    static Display display;
    private List attachmentList;
    private List folderList;
    private Displayable currentDisplayable;
    private List mainMenu;
    private List accountSelector;
    private List contactList;
    private Form mainForm;
    private int pageState;
    private String basePath;
    private Form accountForm;
    private Vector attachments;
    private List bookmarksList;
    private List accountSelector2;
    private String lastError;
    private int messageCount;
    private int currentIndex;
    private int defaultFromIndex;
    private boolean selectedFlags[];
    private List fromList;
    private List ccList;
    private List bccList;
    private List toList;
    private TextBox bodyBox;
    private TextBox subjectBox;
    private Vector accounts = new Vector();
    private Vector bookmarks = null;
    private Form advancedSettingsForm = null;
    static final Command stopCommand = new Command("Stop", 1, 1);
    static final Command okCommand = new Command("Ok", 4, 2);
    static final Command backCommand = new Command("Back", 2, 98);
    private static Command newAccountCommand = new Command("New Account", 1, 10);
    private static String incomingProtocols[] = {
        "POP", "POP(Secure)", "IMAP", "IMAP(Secure)"
    };
    private static String outgoingProtocols[] = {
        "SMTP", "SMTP(Secure)"
    };
    private ServerRequest reader = null;
    private Object accountSettings;
    private String currentUrl;
    private TextField hostField;
    private TextField nameField;
    private TextField addressField;
    private TextField passwordField;
    private TextField pathField;
    private ChoiceGroup encodingGroup;
    private ChoiceGroup authGroup;
    private ChoiceGroup authGroup2;
    public static ViewState settings;
    public static String description = null;
    public static String userName = null;
    public static String pois = null;
    public static String advancedLabel = null;
    public static String defaultAccountName = null;
    public static String charsetName = null;
    private static Item focusedItem = null;
    private boolean navigatingFromLink = false;
    private String cookieHeader = null;
    private FileBrowserFactory actionHandler = null;
    private String attachmentName;
}
