/*
 * Builds and sends one request carrying a composed message, reading the compose screen's state
 * through PicoMail's static accessors. Fields are queued in a fixed order: sending account,
 * compose mode with reply details when non-zero, subject, To, Cc and Bcc, body, then the
 * attachment count and each attachment. The reader must consume them in the same order.
 */
package com.weldatec.picomail;

final class MessageLoader implements Runnable {
    private final PicoMail mail;

    MessageLoader(PicoMail mail) {
        this.mail = mail;
    }

    public final void run() {
        // Opens the request before anything is queued; sendRequest at the end completes it.
        PicoMail.createSendRequest(mail, (byte) 9, false, true, (byte) 2);
        int index;
        // Without a From list the default account index is used; otherwise the selected entry is
        // used for both the sending account and, in reply modes, the queued account.
        if (PicoMail.getFromList(mail) == null) {
            index = PicoMail.getDefaultFromIndex(mail);
        } else {
            index = PicoMail.getFromList(mail).getSelectedIndex();
        }
        PicoMail.queueSendingAccount(mail, index);
        PicoMail.queueByte(mail, (byte) PicoMail.getComposeMode(mail));
        // Modes above 0 add a flag that is true only for mode 2, then the account, the original
        // folder and the original message number.
        if (PicoMail.getComposeMode(mail) > 0) {
            if (PicoMail.getComposeMode(mail) == 2) {
                PicoMail.queueBoolean(mail, true);
            } else {
                PicoMail.queueBoolean(mail, false);
            }
            PicoMail.queueAccount(mail, index);
            PicoMail.queueString(mail, PicoMail.getOriginalFolder(mail));
            PicoMail.queueInt(mail, PicoMail.getOriginalNumber(mail));
        }
        // A missing text box sends an empty string, so the field sequence stays fixed.
        PicoMail.queueString(mail, PicoMail.getSubjectBox(mail) == null ? "" : PicoMail.getSubjectBox(mail).getString());
        PicoMail.queueRecipients(mail, PicoMail.getToList(mail));
        PicoMail.queueRecipients(mail, PicoMail.getCcList(mail));
        PicoMail.queueRecipients(mail, PicoMail.getBccList(mail));
        PicoMail.queueString(mail, PicoMail.getBodyBox(mail) == null ? "" : PicoMail.getBodyBox(mail).getString());
        if (PicoMail.getFileBrowser(mail) != null && PicoMail.getAttachmentList(mail) != null
                && PicoMail.getAttachmentList(mail).size() > 0) {
            byte[] data;
            PicoMail.queueInt(mail, PicoMail.getAttachmentList(mail).size());
            for (int i = 0; i < PicoMail.getAttachmentList(mail).size(); ++i) {
                data = PicoMail.getFileBrowser(mail).readFile(PicoMail.getAttachmentList(mail).getString(i));
                // Each attachment gets a presence flag. An unreadable file sends false with no
                // name or data, so the count still matches the number of flags.
                if (data == null) {
                    PicoMail.queueBoolean(mail, false);
                } else {
                    PicoMail.queueBoolean(mail, true);
                    PicoMail.queueString(mail, PicoMail.getAttachmentList(mail).getString(i));
                    PicoMail.queueInt(mail, data.length);
                    PicoMail.queueBody(mail, data);
                }
            }
        } else {
            PicoMail.queueInt(mail, 0);
        }
        PicoMail.sendRequest(mail);
    }
}
