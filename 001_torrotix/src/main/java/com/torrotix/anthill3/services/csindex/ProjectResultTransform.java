/*
 * Builds a ProjectResult from one Lucene document, taking statuses and artifact sets from two maps
 * keyed by the document's life-cycle model id.
 */
package com.torrotix.anthill3.services.csindex;

import java.util.Map;

import org.apache.lucene.document.Document;

final class ProjectResultTransform implements DocTransform<ProjectResult> {
    private final Map<Long, String[]> lcmArtifactSetMap;
    private final Map<Long, String[]> lcmStatusMap;

    ProjectResultTransform(final Map<Long, String[]> lcmArtifactSetMap, final Map<Long, String[]> lcmStatusMap) {
        this.lcmArtifactSetMap = lcmArtifactSetMap;
        this.lcmStatusMap = lcmStatusMap;
    }

    public ProjectResult transform(Document doc) {
        // Long.valueOf throws NumberFormatException if the lcm field is missing or not numeric; an
        // id absent from either map gives null for that array.
        Long lcmId = Long.valueOf(doc.get("lcm"));
        ProjectResult project = new ProjectResult(doc.get("type"), doc.get("projectName"), doc.get("projectFolder"), doc.get("projectId"),
                doc.getValues("stamps"), lcmStatusMap.get(lcmId), lcmArtifactSetMap.get(lcmId), Boolean.valueOf(doc.get("active")));
        return project;
    }

    public void done() {

    }
}
