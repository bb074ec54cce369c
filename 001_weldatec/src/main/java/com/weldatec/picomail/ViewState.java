/*
 * Every String field starts empty and both arrays start null, so readers must check the arrays.
 * identifyAsFirefox and cookiesEnabled default on, and pageControlsEnabled defaults off.
 */
package com.weldatec.picomail;

/**
 * Holds the stored settings and traffic counters. counterMonth -1 means not yet counted.
 */
final class ViewState {

    public ViewState() {
        password = "";
        protocol = 0;
        portIndex = 0;
        maxMessageSize = 0;
        gifSupported = false;
        jpegSupported = false;
        // Both byte counters are long, so they can hold totals past the int limit of about 2 GB.
        trafficBytes = 0L;
        statsResetTime = 0L;
        counterMonth = -1;
        monthlyBytes = 0L;
        sessionId = "";
        initFlags = 0;
        initFailures = 0;
        selectedCount = 0;
        // selectedIds stays null even though selectedCount is 0, so a count of 0 does not imply an
        // allocated array.
        selectedIds = null;
        identifyAsFirefox = true;
        cookiesEnabled = true;
        pageControlsEnabled = false;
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
    protected boolean gifSupported;
    protected boolean jpegSupported;
    protected long trafficBytes;
    protected long statsResetTime;
    protected int counterMonth;
    protected long monthlyBytes;
    protected String sessionId;
    protected int initFlags;
    protected int initFailures;
    protected int selectedCount;
    /**
     * Not assigned in the constructor, so it stays null until set.
     */
    protected String[] supportedContentTypes;
    protected boolean identifyAsFirefox;
    protected boolean cookiesEnabled;
    protected boolean pageControlsEnabled;
    protected int[] selectedIds;
    protected String proxyHost;
    protected String proxyAddress;
    protected String deviceName;
    protected String dictionaryHistory;
    protected String clientOptions;
    protected String clientState;

}
