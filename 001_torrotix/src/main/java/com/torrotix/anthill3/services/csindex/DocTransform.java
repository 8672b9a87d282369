/*
 * Turns each kept index document into one result item of type T.
 */
package com.torrotix.anthill3.services.csindex;

import org.apache.lucene.document.Document;

interface DocTransform<T> {
    T transform(Document d);
    void done();
}
