/*
 * Passes only the first Lucene document seen for each projectId, so repeated hits for one project
 * collapse into one.
 */
package com.torrotix.anthill3.services.csindex;

import java.util.HashSet;

import org.apache.lucene.document.Document;

final class UniqueProjectFilter implements DocFilter {
    HashSet<String> ids = new HashSet<String>();
    public boolean filter(Document doc) {
        // HashSet.add returns false for an id already seen; a missing projectId counts as null and
        // passes once.
        return ids.add(doc.get("projectId"));
    }

    public void done() {
        // Releases the id set, so filter must not be called after done.
        ids = null;
    }

}
