package com.weldatec.picomail;

/**
 * Holds the display state of a list view. selectedIndex -1 means no selection. lines is left null.
 */
final class ViewState {

    public ViewState() {
        password = "";
        protocol = 0;
        portIndex = 0;
        maxMessageSize = 0;
        dirty = false;
        locked = false;
        sessionBytes = 0L;
        totalBytesSent = 0L;
        counterMonth = -1;
        totalBytes = 0L;
        sessionId = "";
        activeAccount = 0;
        timeout = 0;
        selectedCount = 0;
        selectedIds = null;
        imagesEnabled = true;
        cookiesEnabled = true;
        urlCounterEnabled = false;
        proxyHost = "";
        proxyAddress = "";
        deviceName = "";
        dictionaryHistory = "";
        clientOptions = "";
        clientState = "";
    }

    protected String password;
    protected byte protocol;
    protected byte portIndex;
    protected int maxMessageSize;
    protected boolean dirty;
    protected boolean locked;
    protected long sessionBytes;
    protected long totalBytesSent;
    protected int counterMonth;
    protected long totalBytes;
    protected String sessionId;
    protected int activeAccount;
    protected int timeout;
    protected int selectedCount;
    protected String[] supportedContentTypes;
    protected boolean imagesEnabled;
    protected boolean cookiesEnabled;
    protected boolean urlCounterEnabled;
    protected int[] selectedIds;
    protected String proxyHost;
    protected String proxyAddress;
    protected String deviceName;
    protected String dictionaryHistory;
    protected String clientOptions;
    protected String clientState;

}
