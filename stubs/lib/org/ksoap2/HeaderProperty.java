// Stand-in of ksoap2's HeaderProperty: one HTTP header sent with a SOAP call.
package org.ksoap2;

public class HeaderProperty {
    private final String key, value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
