// Stand-in for the phone's contact list (see FilePim): a JSR-75 ContactList read from a text file.
package com.weldatec.stub.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

public class FileContactList implements ContactList {
    private final Vector<Contact> contacts = new Vector<Contact>();
    private boolean closed;

    FileContactList(String file) throws PIMException {
        if (file == null || !new File(file).isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                    continue;
                }
                // Unlike a phone's store, each line is name;emails;phones with comma-separated
                // values; the added ";;" keeps parts[1] and parts[2] present, so "Ann" alone gives
                // a contact without addresses or numbers.
                String[] parts = (line + ";;").split(";", -1);
                contacts.addElement(new FileContact(parts[0].trim(), values(parts[1]), values(parts[2])));
            }
        } catch (IOException e) {
            throw new PIMException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private static String[] values(String part) {
        Vector<String> v = new Vector<String>();
        for (String s : part.split(",")) {
            if (s.trim().length() > 0) {
                v.addElement(s.trim());
            }
        }
        return v.toArray(new String[v.size()]);
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("List closed");
        }
        return contacts.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.EMAIL || field == Contact.TEL;
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("List already closed");
        }
        closed = true;
    }
}
