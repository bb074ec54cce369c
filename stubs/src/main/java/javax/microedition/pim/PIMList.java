// Stand-in for the JSR-75 PIM API (javax.microedition.pim) class of the same name, which no registry
// serves; only the members the client and the contact-list stand-in use.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
