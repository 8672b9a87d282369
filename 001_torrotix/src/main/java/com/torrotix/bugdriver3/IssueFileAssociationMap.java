package com.torrotix.bugdriver3;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The file revisions associated with each issue, in the order they were reported: issue id to
 * (file path to revision).
 */
public class IssueFileAssociationMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Map<String, String>> issueToFiles =
        new LinkedHashMap<String, Map<String, String>>();

    public void addFileRevision(String issueId, String filePath, String revision) {
        Map<String, String> files = issueToFiles.get(issueId);
        if (files == null) {
            files = new LinkedHashMap<String, String>();
            issueToFiles.put(issueId, files);
        }
        files.put(filePath, revision);
    }

    public Set<String> getIssueIds() {
        return Collections.unmodifiableSet(issueToFiles.keySet());
    }

    /**
     * @return file path to revision for the issue; empty when the issue has none
     */
    public Map<String, String> getFileRevisions(String issueId) {
        Map<String, String> files = issueToFiles.get(issueId);
        return files == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(files);
    }
}
