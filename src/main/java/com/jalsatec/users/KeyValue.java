package com.jalsatec.users;

/**
 * One spinner or list choice: the text shown and the id sent to the server, as a String.
 */
public class KeyValue {
    public String spinnerText, value;

    public KeyValue(String spinnerText, String value) {
        this.spinnerText = spinnerText;
        this.value = value;
    }

    public String getSpinnerText() {
        return spinnerText;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return spinnerText;
    }
}
