// Stand-in for the JSR-75 PIM API (javax.microedition.pim) class of the same name, which no registry
// serves; only the members the client and the contact-list stand-in use.
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);
}
