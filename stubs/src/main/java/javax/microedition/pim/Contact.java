// Stand-in for the JSR-75 PIM API (javax.microedition.pim) class of the same name, which no registry
// serves; only the members the client and the contact-list stand-in use.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
