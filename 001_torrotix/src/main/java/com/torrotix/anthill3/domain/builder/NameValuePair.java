package com.torrotix.anthill3.domain.builder;

import java.io.Serializable;

/**
 * A name with its value, such as an environment variable or a build property. The string form is
 * "name=value", and the single-string constructor reads that form back.
 */
public class NameValuePair implements Serializable {

    private static final long serialVersionUID = -3385716374562817293L;

    protected String name;
    protected String value;

    /**
     * @param name the name
     * @param value the value
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Splits the given string at its first "=". Without a "=" the whole string is the name and
     * the value is null.
     *
     * @param nameAndValue in the format [name]=[value]
     */
    public NameValuePair(String nameAndValue) {
        if (nameAndValue != null) {
            int index = nameAndValue.indexOf('=');
            if (index < 0) {
                this.name = nameAndValue;
            }
            else {
                this.name = nameAndValue.substring(0, index);
                this.value = nameAndValue.substring(index + 1);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return "name=value", with an empty value for a null one
     */
    @Override
    public String toString() {
        return name + "=" + (value == null ? "" : value);
    }
}
