// Stand-in for the JSR-75 PIM API (javax.microedition.pim) class of the same name, which no registry
// serves; only the members the client and the contact-list stand-in use.
// getInstance() gives the phone's contact list stand-in, com.weldatec.stub.pim.FilePim.
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new com.weldatec.stub.pim.FilePim();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
