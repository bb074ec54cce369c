// Stand-in for one entry of the phone's contact list (see FilePim): a JSR-75 Contact with a
// formatted name, e-mail addresses and phone numbers.
package com.weldatec.stub.pim;

import javax.microedition.pim.Contact;

public class FileContact implements Contact {
    private final String name;
    private final String[] emails;
    private final String[] phones;

    FileContact(String name, String[] emails, String[] phones) {
        this.name = name;
        this.emails = emails;
        this.phones = phones;
    }

    private String[] values(int field) {
        switch (field) {
            case FORMATTED_NAME:
                return name.length() == 0 ? new String[0] : new String[] {name};
            case EMAIL:
                return emails;
            case TEL:
                return phones;
            default:
                throw new IllegalArgumentException("Field not supported: " + field);
        }
    }

    public int countValues(int field) {
        return values(field).length;
    }

    public String getString(int field, int index) {
        return values(field)[index];
    }
}
