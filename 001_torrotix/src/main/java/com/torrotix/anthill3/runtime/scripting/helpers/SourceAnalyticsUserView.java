/*
 * Collects, for one username, the change sets that user made, and ties each repository change in
 * them to a source analytics file delta whose path its change path ends with. addChangeSet is the
 * only method that adds data: it grows the change set list and the file count, matches deltas to
 * changes, and stores each match both per change set and per change. The getters only read this
 * state.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;
import com.torrotix.anthill3.domain.repository.RepositoryChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceAnalyticsUserView {

    private final String username;
    private List<BuildLifeChangeSet> changeSetList = new ArrayList<BuildLifeChangeSet>();
    /**
     * Maps each added change set to the deltas matched to its changes; the list is empty, never
     * null, when nothing matched.
     */
    private Map<BuildLifeChangeSet, Collection<SourceAnalyticsFileDeltaView>> blcs2fileDeltasMap = new HashMap<BuildLifeChangeSet, Collection<SourceAnalyticsFileDeltaView>>();
    private Map<RepositoryChange, SourceAnalyticsFileDeltaView> cs2fileDeltaMap = new HashMap<RepositoryChange, SourceAnalyticsFileDeltaView>();
    /**
     * Sum of the changed, added, moved and removed file counts over all added change sets.
     */
    public int filesChanged = 0;
    /**
     * At most one delta is counted per matched change, summed over all calls.
     */
    public int filesChangedCausingAnalyticsChanges = 0;

    public SourceAnalyticsUserView(String username) {
        this.username = username;
    }

    public void addChangeSet(BuildLifeChangeSet changeSet, SourceAnalyticsReport report, SourceAnalyticsReport affectedReport, SourceAnalyticsFileDeltaView[] fileDeltas) {
        changeSetList.add(changeSet);
        filesChanged += changeSet.getChangeSet().getFilesChanged().intValue();
        filesChanged += changeSet.getChangeSet().getFilesAdded().intValue();
        filesChanged += changeSet.getChangeSet().getFilesMoved().intValue();
        filesChanged += changeSet.getChangeSet().getFilesRemoved().intValue();

        List<SourceAnalyticsFileDeltaView> affectedFileDeltaList =
                new ArrayList<SourceAnalyticsFileDeltaView>();
        // Keyed by path, so if two deltas share a path the later one replaces the earlier, and
        // only it can be matched.
        Map<String, SourceAnalyticsFileDeltaView> fileDeltaMap = new HashMap<String, SourceAnalyticsFileDeltaView>();
        for (SourceAnalyticsFileDeltaView fileDelta : fileDeltas) {
            fileDeltaMap.put(fileDelta.getFilePath(), fileDelta);
        }

        for (RepositoryChange change : changeSet.getChangeSet().getChanges()) {
            for (String filePath : fileDeltaMap.keySet()) {
                if (isMatch(change, filePath)) {
                    // Removing the matched path lets each delta pair with at most one change; the
                    // break right after stops iterating the key set once it has been changed.
                    SourceAnalyticsFileDeltaView fileDelta = fileDeltaMap.remove(filePath);
                    cs2fileDeltaMap.put(change, fileDelta);
                    affectedFileDeltaList.add(fileDelta);
                    break;
                }
            }
        }

        filesChangedCausingAnalyticsChanges += affectedFileDeltaList.size();
        blcs2fileDeltasMap.put(changeSet, affectedFileDeltaList);
    }

    public boolean isMatch(RepositoryChange change, String analyticsFilePath) {
        // Both paths turn backslashes into slashes before a plain suffix test, so
        // "trunk\src\A.java" matches "src/A.java"; a null on either side gives false.
        return change.getChangePath() != null && analyticsFilePath != null
            && change.getChangePath().replace('\\', '/').endsWith(analyticsFilePath.replace('\\', '/'));
    }

    public String getUsername() {
        return username;
    }

    public int getChangeSetCount() {
        return changeSetList.size();
    }

    public int getFilesChanged() {
        return filesChanged;
    }

    public int getFilesChangedCausingAnalyticsChanges() {
        return filesChangedCausingAnalyticsChanges;
    }

    public BuildLifeChangeSet[] getChangeSets() {
        return changeSetList.toArray(new BuildLifeChangeSet[changeSetList.size()]);
    }

    public SourceAnalyticsFileDeltaView[] getDeltasFromChangeSet(BuildLifeChangeSet changeSet) {
        Collection<SourceAnalyticsFileDeltaView> fileDeltas = blcs2fileDeltasMap.get(changeSet);
        // Null for a change set that was never added; an empty array when it was added but no
        // delta matched.
        return fileDeltas == null ? null : fileDeltas.toArray(new SourceAnalyticsFileDeltaView[fileDeltas.size()]);
    }

    public SourceAnalyticsFileDeltaView getDeltaFromChange(RepositoryChange change) {
        return cs2fileDeltaMap.get(change);
    }
}
