/*
 * Filters one fixed listing of log files into the items for a job itself, for one step or for one
 * command. The listing is set once at construction and only read afterwards. Step and command
 * lookups share one matcher that uses LogNamingHelper for both the prefix and the part count of
 * each name.
 */
package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.services.logging.LogNamingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogPathHelperSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every lookup scans this whole array; the constructor stores the given array as is.
     */
    final LogPathHelperSummaryItem[] dirListing;

    protected LogPathHelperSummary(LogPathHelperSummaryItem[] dirListing) {
        this.dirListing = dirListing;
    }

    /**
     * Job-level logs are matched by naming-helper name alone: main.log or main, in any case, and
     * matches keep listing order.
     */
    public LogPathHelperSummaryItem[] getItems(JobTrace jobTrace) {
        List<LogPathHelperSummaryItem> result = new ArrayList<LogPathHelperSummaryItem>();
        for (LogPathHelperSummaryItem info : dirListing) {
            if (StringUtils.equalsIgnoreCase("main.log", info.getName()) || StringUtils.equalsIgnoreCase("main", info.getName())) {
                result.add(info);
            }
        }
        return result.toArray(new LogPathHelperSummaryItem[0]);
    }

    public LogPathHelperSummaryItem[] getItems(StepTrace stepTrace) {
        LogNamingHelper helper = LogNamingHelper.getInstance();
        String prefix = helper.getPrefix(stepTrace);
        return findWithPrefix(prefix, 4);
    }

    public LogPathHelperSummaryItem[] getItems(CommandTrace cmdTrace) {
        LogNamingHelper helper = LogNamingHelper.getInstance();
        String prefix = helper.getPrefix(cmdTrace);
        return findWithPrefix(prefix, 5);
    }

    /**
     * Keeps names that start with the prefix and split into exactly three more parts than it; a
     * prefix of two parts matches only five-part names, so longer names sharing the prefix stay
     * out.
     */
    private LogPathHelperSummaryItem[] findWithPrefix(String prefix, int numParts) {
        List<LogPathHelperSummaryItem> result = new ArrayList<LogPathHelperSummaryItem>();
        int prefixParts = numParts(prefix);
        int targetNumParts = prefixParts + 3;

        for (LogPathHelperSummaryItem info : dirListing) {
            String fileName = info.getFileInfo().getName();
            if (StringUtils.startsWith(fileName, prefix) && numParts(fileName) == targetNumParts) {
                result.add(info);
            }
        }
        return result.toArray(new LogPathHelperSummaryItem[0]);
    }

    /**
     * The prefix and each candidate are counted by the same split, so their counts compare
     * directly.
     */
    private int numParts(String name) {
        LogNamingHelper helper = LogNamingHelper.getInstance();
        return helper.split(name).length;
    }
}
