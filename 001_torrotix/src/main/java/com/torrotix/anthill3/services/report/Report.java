/*
 * Every report implements this contract: a registry name, a column layout, and runReport, which
 * takes positional parameters and returns the filled table.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;

public interface Report {
    public String getName();
    public ReportMetaData getMetaData();
    public ReportOutput runReport(Object[] paramArray)
        throws AnthillException;
}
