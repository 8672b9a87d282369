package com.torrotix.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * a valid license object.
 */
public class License {

    /**
     * Set to hold the names of each license entry
     */
    private Set names = new HashSet();

    /**
     * Ordered list of license entry names
     */
    private List orderedNames = new ArrayList();

    /**
     * map to hold entries
     */
    private Map valuesByName = new HashMap();

    /**
     * list of entries
     */
    private List entries = new ArrayList();

    /**
     * the signature
     */
    private byte[] signature = null;

    /**
     * constructor
     *
     * @param entries the license entries
     * @param signature the signature for the entries
     */
    protected License(final List entries, final byte[] signature) {
        // The signature array and the entry list are stored as given, not copied.
        this.signature = signature;
        this.entries = entries;

        LicenseEntry entry = null;
        List valueList = null;

        for (int i = 0; i < entries.size(); i++) {
            entry = (LicenseEntry) entries.get(i);

            // first check if it is a new name
            if (!names.contains(entry.name)) {
                names.add(entry.name);
                orderedNames.add(entry.name);
            }

            // now get the value list and add to it
            valueList = (List) valuesByName.get(entry.name);
            if (valueList == null) {
                valueList = new ArrayList();
            }

            valueList.add(entry.value);

            // and finally save the value list
            valuesByName.put(entry.name, valueList);
        }
    }

    /**
     * get the names of the entries
     *
     * @return the names
     */
    public String[] getNames() {
        String[] nameArray = new String[orderedNames.size()];
        orderedNames.toArray(nameArray);

        return nameArray;
    }

    /**
     * get the values for the entry
     *
     * @param name
     *            entry name
     *
     * @return the values for the entry
     */
    public String[] getValues(String name) {
        String[] values = new String[0];

        List valueList = (List) valuesByName.get(name);
        if (valueList != null) {
            values = new String[valueList.size()];
            valueList.toArray(values);
        }

        // An unknown name gives an empty array, never null.
        return values;
    }

    /** same as {@link #getNames()} */
    public String[] getPropertyNameArray() {
        return getNames();
    }

    /** same as {@link #getValues(String)} */
    public String[] getPropertyValueArray(String name) {
        return getValues(name);
    }

    /**
     * get the signature for the entries
     *
     * @return the signature
     */
    public byte[] getSignature() {
        // Returns the stored array itself.
        return signature;
    }

    /**
     * get the entries
     *
     * @return the entries
     */
    public LicenseEntry[] getEntries() {
        // In signed order, so this is the order to replay when checking again.
        LicenseEntry[] license = new LicenseEntry[entries.size()];
        entries.toArray(license);

        return license;
    }

    /**
     * getting this license object as a string, showing each pair on a separate
     * line in the format "name=value"
     *
     * @return the license as a string, showing each pair on a separate line
     */
    public String toString() {
        String[] names = getNames();
        String[] values = null;

        StringBuffer buffer = new StringBuffer();

        // Grouped by name, so entries named A, B, A print both A lines first, unlike getEntries.
        for (int i = 0; i < names.length; i++) {
            values = getValues(names[i]);

            for (int j = 0; j < values.length; j++) {
                buffer.append(names[i]);
                buffer.append("=");
                buffer.append(values[j]);
                buffer.append(System.getProperty("line.separator"));
            }
        }

        return buffer.toString();
    }
}
