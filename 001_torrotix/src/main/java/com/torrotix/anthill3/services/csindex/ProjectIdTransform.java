/*
 * Maps each matched document to its stored project id, or to null when that field is absent.
 */
package com.torrotix.anthill3.services.csindex;

import org.apache.lucene.document.Document;

final class ProjectIdTransform
implements DocTransform<String> {
    public String transform(Document d) {
        return d.get(CodestationIndexService.FIELD_PROJECT_ID);
    }

    public void done() {
    }
}
