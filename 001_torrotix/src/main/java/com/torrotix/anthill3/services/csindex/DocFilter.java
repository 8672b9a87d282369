/*
 * Decides, document by document, whether the collector keeps a search hit.
 */
package com.torrotix.anthill3.services.csindex;

import org.apache.lucene.document.Document;

interface DocFilter {
    boolean filter(Document d);
    void done();
}
