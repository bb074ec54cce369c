// Stand-in for the phone's contact list, as the JSR-75 PIM API gives it: the contacts are read from the
// text file named by the system property picomail.contacts, one contact a line,
//   <formatted name>;<e-mail>;<phone>
// (a part may be empty; e-mail and phone may hold several values separated by ','; blank lines and
// lines starting with '#' are skipped; UTF-8). Without the property, or without the file, the phone
// has no contacts. Only the contact list exists, read only.
package com.weldatec.stub.pim;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public class FilePim extends PIM {
    /** System property: the contacts file. */
    public static final String FILE_PROPERTY = "picomail.contacts";

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("Only the contact list is offered");
        }
        // A phone may grant write access; this stub never does.
        if (mode != READ_ONLY) {
            throw new SecurityException("The contact list is read only");
        }
        return new FileContactList(System.getProperty(FILE_PROPERTY));
    }
}
