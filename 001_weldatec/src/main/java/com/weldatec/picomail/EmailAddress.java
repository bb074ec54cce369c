package com.weldatec.picomail;

/**
 * Parses "(name) address, label". Fields default to empty strings.
 */
class EmailAddress {

    public EmailAddress(String fullAddress) {
        this();
        if (fullAddress == null || fullAddress.length() == 0) return;
        // Extract the display name if any.
        int pos;
        // Without a leading '(' the whole text is the address. The same happens when no ')'
        // exists.
        if (fullAddress.charAt(0) != '(') {
            address = fullAddress;
        } else {
            pos = fullAddress.lastIndexOf(')');
            if (pos == -1) address = fullAddress;
            else {
                name = fullAddress.substring(1, pos);
                // Skips ")" and the single space after it. For "(Bo) b@x" this gives address
                // "b@x". With nothing after ')', the address stays empty.
                if (pos + 2 > fullAddress.length()) return;
                address = fullAddress.substring(pos + 2);
            }
        }
        // Split a ", label" if any.
        if (address == null || address.length() == 0) return;
        pos = address.indexOf(",");
        if (pos == -1) return;
        // The space after the comma may be left out. For "a@x, home" this gives label "home".
        label = address.substring(pos + 1).trim();
        address = address.substring(0, pos);
    }

    /**
     * The index argument is ignored; recordId stays -1.
     */
    public EmailAddress(int index, String shortName, String fullAddress, String label) {
        name = shortName;
        address = fullAddress;
        this.label = label;
    }

    public EmailAddress() {
        name = "";
        address = "";
        label = "";
    }

    /**
     * Produces the same form the parser reads. The label is added only when fullDecoration is
     * true.
     */
    public final String format(boolean fullDecoration) {
        StringBuffer output = new StringBuffer();
        String result;
        if (name != null && name.length() != 0) output.append("(" + name + ")");
        if (address != null && address.length() != 0) {
            if (output.length() > 0) output.append(" ");
            output.append(address);
        }
        if (fullDecoration) {
            if (label != null && label.length() != 0) {
                if (address != null && address.length() != 0) output.append(", ");
                output.append(label);
            }
        }
        result = output.toString();
        if (result == null || result.length() == 0) result = "";
        return result;
    }

    protected int recordId = -1;
    protected String name;
    protected String address;
    protected String label;
}
