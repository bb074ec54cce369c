// Stand-in for the phone's SMS/MMS radio (see Radio): the text and binary messages of the
// JSR-120 API, kept in memory until sent.
package com.weldatec.stub.radio;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.TextMessage;

public class RadioMessage implements TextMessage, BinaryMessage {
    private final boolean text;
    private String address;
    private String payloadText;
    private byte[] payloadData;

    public RadioMessage(boolean text, String address) {
        this.text = text;
        this.address = address;
    }

    public boolean isText() {
        return text;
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

    public byte[] getPayloadData() {
        return payloadData;
    }

    public void setPayloadData(byte[] data) {
        payloadData = data;
    }
}
