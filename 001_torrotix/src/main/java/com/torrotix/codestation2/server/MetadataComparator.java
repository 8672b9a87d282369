package com.torrotix.codestation2.server;

import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.util.Comparator;

/**
 * A comparator to compare {@link TypedFile} objects by path.
 */
class MetadataComparator implements Comparator<TypedFile> {
    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(TypedFile o1, TypedFile o2) {
        return o1.path().compareTo(o2.path());
    }
}
