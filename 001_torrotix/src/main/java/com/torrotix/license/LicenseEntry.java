package com.torrotix.license;

/**
 * structure used to hold a license name and value
 *
 */
class LicenseEntry {

    /**
     * entry name
     */
    public String name = null;

    /**
     * entry value
     */
    public String value = null;

    /**
     * constructor for a license entry
     *
     * @param name
     *            entry name
     * @param value
     *            entry value
     */
    LicenseEntry(String name, String value) {
        // A plain holder with public, mutable fields. Nulls are not rejected here.
        this.name = name;

        this.value = value;
    }
}
