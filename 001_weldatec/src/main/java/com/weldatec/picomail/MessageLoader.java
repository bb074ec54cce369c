package com.weldatec.picomail;

final class MessageLoader implements Runnable {
    private final PicoMail mail;

    MessageLoader(PicoMail mail) {
        this.mail = mail;
    }

    public final void run() {
        // Runs on a worker thread. It collects the selection, the compose fields and any attached
        // files, then starts the worker.
        PicoMail.sendPageNotice(mail, (byte) 9, false, true, (byte) 2);
        int index;
        // Without a folder chooser, the current page number is the account index.
        if (PicoMail.getFolderChooser(mail) == null) {
            index = PicoMail.getPageNumber(mail);
        } else {
            index = PicoMail.getFolderChooser(mail).getSelectedIndex();
        }
        PicoMail.restoreAccount(mail, index);
        PicoMail.setStatusByte(mail, (byte) PicoMail.getComposeMode(mail));
        // A value of 2 sets the flag to true. Any other positive value sets it to false. Zero or
        // below skips the page update.
        if (PicoMail.getComposeMode(mail) > 0) {
            if (PicoMail.getComposeMode(mail) == 2) {
                PicoMail.setFlagOf(mail, true);
            } else {
                PicoMail.setFlagOf(mail, false);
            }
            PicoMail.setPageIndex(mail, index);
            PicoMail.setTitleOf(mail, PicoMail.getOriginalFolder(mail));
            PicoMail.setSelectedIndex2(mail, PicoMail.getOriginalNumber(mail));
        }
        // A missing text box contributes an empty title, not null.
        PicoMail.setTitleOf(mail, PicoMail.getBodyBox(mail) == null ? "" : PicoMail.getBodyBox(mail).getString());
        PicoMail.applySelection(mail, PicoMail.getRecipientList(mail));
        PicoMail.applySelection(mail, PicoMail.getContactList(mail));
        PicoMail.applySelection(mail, PicoMail.getAttachmentList(mail));
        PicoMail.setTitleOf(mail, PicoMail.getSubjectBox(mail) == null ? "" : PicoMail.getSubjectBox(mail).getString());
        if (PicoMail.getFileBrowser(mail) != null && PicoMail.getMailboxList(mail) != null
                && PicoMail.getMailboxList(mail).size() > 0) {
            byte[] data;
            // Starts with the file count. Each file that is read replaces it with that file's byte
            // length before its bytes are sent.
            PicoMail.setSelectedIndex2(mail, PicoMail.getMailboxList(mail).size());
            for (int i = 0; i < PicoMail.getMailboxList(mail).size(); ++i) {
                data = PicoMail.getFileBrowser(mail).readFile(PicoMail.getMailboxList(mail).getString(i));
                // Unreadable files only clear the flag and are skipped. The loop continues.
                if (data == null) {
                    PicoMail.setFlagOf(mail, false);
                } else {
                    PicoMail.setFlagOf(mail, true);
                    PicoMail.setTitleOf(mail, PicoMail.getMailboxList(mail).getString(i));
                    PicoMail.setSelectedIndex2(mail, data.length);
                    PicoMail.sendWorkerBytes(mail, data);
                }
            }
        } else {
            PicoMail.setSelectedIndex2(mail, 0);
        }
        PicoMail.startWorker(mail);
    }
}
