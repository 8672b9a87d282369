/*
 * Compares two source analytics reports file by file. For each file whose number of findings
 * differs, it keeps the file path together with both finding collections. getDeltas walks the
 * older report's files first and then adds files that only the newer report has. Each resulting
 * view reports the signed change in count through getFindingsChange. Only counts are compared, so
 * a file whose findings changed but kept the same number is not listed.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsFinding;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A diff view for SourceAnalyticsFindingCollections
 */
public class SourceAnalyticsFileDeltaView {
    /**
     * @return array of changes between the two reports
     */
    public static SourceAnalyticsFileDeltaView[] getDeltas(SourceAnalyticsReport originalReport,
                                                           SourceAnalyticsReport report) {
        List<SourceAnalyticsFileDeltaView> viewList = new ArrayList();
    
        Map<String, Collection<SourceAnalyticsFinding>> originalMap = originalReport.getFindingsByFile();
        Map<String, Collection<SourceAnalyticsFinding>> map = report.getFindingsByFile();
                
        // A file missing from the newer report gets null findings, which count as 0, so it is
        // listed whenever it had at least one finding in the older report.
        for (String filePath : originalMap.keySet()) {

            Collection<SourceAnalyticsFinding> originalFindings = originalMap.get(filePath);
            Collection<SourceAnalyticsFinding> findings = map.get(filePath);

            if (getCollectionCount(originalFindings) != getCollectionCount(findings)) {
                SourceAnalyticsFileDeltaView view = new SourceAnalyticsFileDeltaView(filePath,
                                                                          originalFindings,
                                                                          findings);
                viewList.add(view);
            }
        
            
        }

        for (String filePath : map.keySet()) {

            Collection<SourceAnalyticsFinding> originalFindings = originalMap.get(filePath);
            Collection<SourceAnalyticsFinding> findings = map.get(filePath);

            // Only files absent from the older report are added here, since files present in both
            // were handled by the first loop. Such a file is listed even if its new collection is
            // empty.
            if (originalFindings == null) {
                SourceAnalyticsFileDeltaView view = new SourceAnalyticsFileDeltaView(filePath,
                                                                          originalFindings,
                                                                          findings);
                viewList.add(view);
            }
            
        }

        return 
            viewList.toArray(new SourceAnalyticsFileDeltaView[viewList.size()]);
    }
        

    /**
     * Treats null as an empty collection so that files present in only one report can still be
     * compared.
     */
    protected static int getCollectionCount(Collection collection) {
        return (collection == null) ? 0 : collection.size();
    }

    private final String filePath;
    private final Collection<SourceAnalyticsFinding> originalFindings;
    private final Collection<SourceAnalyticsFinding> findings;

    public SourceAnalyticsFileDeltaView(String filePath,
                                        Collection<SourceAnalyticsFinding> originalFindings,
                                        Collection<SourceAnalyticsFinding> findings) {
        this.filePath = filePath;
        this.originalFindings = originalFindings;
        this.findings = findings;
    }

    /**
     * Newer count minus older count: 3 findings before and 5 after gives +2, and a dropped file
     * that had 4 findings gives -4.
     */
    public int getFindingsChange() {
        return getCollectionCount(findings)
            - getCollectionCount(originalFindings);
    }

    public String getFilePath() {
        return filePath;
    }
    

    public Collection<SourceAnalyticsFinding> getOriginalFindings() {
        return originalFindings;
    }

    public Collection<SourceAnalyticsFinding> getFindings() {
        return findings;
    }
}
