// Stand-in for the phone's SMS/MMS radio (see Radio): the text message of the JSR-120 API, kept in
// memory until sent.
package com.weldatec.stub.radio;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class RadioMessage implements TextMessage {
    private String address;
    private String payloadText;

    public RadioMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return null;
    }

    public String getPayloadText() {
        return payloadText;
    }

    public void setPayloadText(String data) {
        payloadText = data;
    }
}
