// Stand-in for the JSR-75 PIM API (javax.microedition.pim) class of the same name, which no registry
// serves; only the members the client and the contact-list stand-in use.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;
}
