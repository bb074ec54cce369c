// Stand-in for the phone's MMS radio: MicroEmulator opens Connector.open("mms://...") through this class
// name (it has none of its own); the message goes to the radio stand-in com.weldatec.stub.radio.Radio.
package org.microemu.cldc.mms;

import com.weldatec.stub.radio.RadioConnection;

public class Connection extends RadioConnection {
    public Connection() {
        super("mms");
    }
}
