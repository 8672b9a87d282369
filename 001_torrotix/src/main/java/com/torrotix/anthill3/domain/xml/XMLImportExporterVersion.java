package com.torrotix.anthill3.domain.xml;

import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A Type Safe Enumeration to keep track of XMLImportExporter versions.
 *
 */
final class XMLImportExporterVersion implements Comparable<XMLImportExporterVersion> {
    
    /**
     * Takes a string of the format "3.4.15.24" and returns an integer (30415).
     * Only the first three numbers are used.
     * @param versionString
     * @return the version as an integer
     */
    private static int anthillVerString2Int(String versionString) {
        // The split limit of 4 gives at most four pieces, and the fourth is unused. For example,
        // "3.8.6" gives 3*10000 + 8*100 + 6 = 30806, and "3.8" gives 30800. The second and third
        // parts must stay below 100 or they spill into the next place. An empty or non-numeric
        // piece, as from "3..8", throws NumberFormatException.
        int ver = 0;
        String[] versionArray = nonDigitPattern.split(versionString, 4);
        int len = versionArray.length;
        if (len > 4) {
            return ver;
        }
        if (len >= 1) {
            ver += 10000 * Integer.valueOf(versionArray[0]).intValue();
        }
        if (len >= 2) {
            ver += 100 * Integer.valueOf(versionArray[1]).intValue();
        }
        if (len >= 3) {
            ver += Integer.valueOf(versionArray[2]).intValue();
        }
        return ver;
    }
    
    /**
     * Must stay above the version constants. Static fields initialize in textual order, and
     * valueOf needs this pattern when those constants are built.
     */
    private static final Pattern nonDigitPattern = Pattern.compile("\\D");
    
    private static final String devString = "_dev";

    /** The 3.4-based version of the xml document. */
    public static final XMLImportExporterVersion VER3_4 = XMLImportExporterVersion.valueOf("3.4");
    
    /** The 3.6-based version of the xml document. */
    public static final XMLImportExporterVersion VER3_6 = XMLImportExporterVersion.valueOf("3.6");

    /** The 3.8-based version of the xml document. */
    public static final XMLImportExporterVersion VER3_8 = XMLImportExporterVersion.valueOf("3.8");

    /** The 3.8.5-based version of the xml document. */
    public static final XMLImportExporterVersion VER3_8_5 = XMLImportExporterVersion.valueOf("3.8.5");

    /** The 3.8.6-based version of the xml document. */
    public static final XMLImportExporterVersion VER3_8_6 = XMLImportExporterVersion.valueOf("3.8.6");

    /**
     * Declared after VER3_8_6, so it is already set when read here. A "_dev" version parsed above
     * this line would get null.
     */
    public static final XMLImportExporterVersion LATEST = XMLImportExporterVersion.VER3_8_6;

    public static XMLImportExporterVersion valueOf(String versionString) {
        // Any version ending in "_dev" maps to LATEST, so upgraders that act only on older
        // versions leave it alone.
        if (versionString != null && versionString.endsWith(XMLImportExporterVersion.devString)) {
            return LATEST;
        }
        int ordinal = anthillVerString2Int(versionString);

        return new XMLImportExporterVersion(versionString, ordinal);
    }

    private final String version;

    private final int ordinal;

    private XMLImportExporterVersion(String versionString, int ordinal) {
        Validate.notNull(versionString, "Version can not be null");
        this.version = versionString;
        this.ordinal = ordinal;
    }
    
    public int compareTo(XMLImportExporterVersion that) {
        // Ordinals for these versions are a few tens of thousands, so the subtraction cannot
        // overflow.
        return this.ordinal - that.ordinal;
    }

    public String getVersion() {
        return version;
    }

    public int ordinal() {
        return ordinal;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof XMLImportExporterVersion)) {
            return false;
        }
        
        final XMLImportExporterVersion other = (XMLImportExporterVersion) o;
        
        // Only the ordinal counts, so "3.8" and "3.8.0" are equal even though their strings
        // differ. hashCode uses the same field to stay consistent.
        return this.ordinal == other.ordinal;
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.ordinal).toHashCode();
    }
    
    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
