// Stand-in for microemu-jsr-120's org.microemu.cldc.sms.Connection (whose connection sends nothing):
// MicroEmulator opens Connector.open("sms://...") through this class name, and this one hands the
// message to the radio stand-in com.weldatec.stub.radio.Radio. Takes effect only when the stubs jar
// precedes microemu-jsr-120-2.0.3.jar on the class path.
package org.microemu.cldc.sms;

import com.weldatec.stub.radio.RadioConnection;

public class Connection extends RadioConnection {
    public Connection() {
        super("sms");
    }
}
