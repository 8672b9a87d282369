/*
 * Counts a report's findings per severity and lists the severities by ascending count. setReport
 * must be called before either getter, otherwise they throw IllegalStateException; calling it
 * again replaces both the counts and the order.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsFinding;
import com.torrotix.anthill3.domain.integration.analytics.source.SourceAnalyticsReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the findings of a report by severity.
 */
public class SourceAnalyticsSeverityView {

    private HashMap<String,Integer> map;
    private ArrayList<String> severityList;
    
    /**
     * Orders map entries by count, smallest first; ties have no defined order because the entries
     * come from a HashMap.
     */
    static class EntryComparator
        implements Comparator<Map.Entry<String, Integer>> {

        public int compare(Map.Entry<String, Integer> o1,
                           Map.Entry<String, Integer> o2) {
            return o1.getValue().compareTo(o2.getValue());
        }
    }

    public void setReport(SourceAnalyticsReport report) {
        map = new HashMap<String, Integer>();
        
        for (SourceAnalyticsFinding finding : report.getFindings()) {
            // check if we have an entry for this severity yet
            String severity = finding.getSeverity();
            // A null severity is counted too, because HashMap accepts a null key.
            Integer count = map.get(severity);
            if (count == null) {
                map.put(severity, 1);
            } else {
                map.put(severity, count + 1);
            }
        }

        ArrayList<Map.Entry<String, Integer>> entryList =
            new ArrayList(map.entrySet());

        // For example, findings High, Low, High give counts High=2 and Low=1 and the list [Low,
        // High].
        Collections.sort(entryList, new EntryComparator());

        severityList = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : entryList) {
            severityList.add(entry.getKey());
        }
    }

    public String[] getSeverities() {
        if (severityList == null) {
            throw new IllegalStateException("Report must be set");
        }

        return severityList.toArray(new String[severityList.size()]);
    }

    public Integer getSeverityCount(String severity) {
        if (map == null) {
            throw new IllegalStateException("Report must be set");
        }

        // Returns null, not 0, for a severity absent from the report.
        return map.get(severity);
    }
}
