/*
 * Checks the line, method and branch coverage dataset producers against one view holding a report
 * with a value and a report without one. Each producer must chart only the report that has a
 * value, and the tooltip of its single column must name that report. Build lives are stubbed
 * through getBuildLifeForReport, so each report's stamp is "s" plus its id. The start date is the
 * current time, so only the part of the tooltip before the date is compared.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.coverage.CoverageReport;

import java.text.DecimalFormat;
import java.util.Date;

import org.jfree.data.category.CategoryDataset;
import org.junit.Assert;
import org.junit.Test;

public class CoverageTrendDatasetProducerTest {

    /**
     * One percentage fills all three kinds, so a null percentage gives a report with no value for
     * any of the producers.
     */
    private static CoverageReport report(long id, Double percentage) {
        CoverageReport result = new CoverageReport();
        result.setId(id);
        result.setLinePercentage(percentage);
        result.setMethodPercentage(percentage);
        result.setBranchPercentage(percentage);
        return result;
    }

    /**
     * The stamp is derived from the report id, so report 2 is shown as "s2". The start date is
     * "now", so it differs on each run and is not asserted.
     */
    private static BuildLife buildLife(final CoverageReport report) {
        return new BuildLife(true) {
            public String getLatestStampValue() {
                return "s" + report.getId();
            }
            public Date getStartDate() {
                return new Date();
            }
        };
    }

    @Test
    public void tooltipDescribesTheChartedReportWhenAnEarlierOneHasNoValue() throws Exception {
        // The view lists the newest report first; the producers chart the oldest first, so the
        // report without percentages comes before the charted one.
        CoverageTrendView view = new CoverageTrendView(new CoverageReport[] {
                report(2L, Double.valueOf(0.5)), report(1L, null)});
        CoverageTrendDatasetProducer[] producers = new CoverageTrendDatasetProducer[] {
            new CoverageTrendLineCoverageDatasetProducer(view) {
                protected BuildLife getBuildLifeForReport(CoverageReport report) {
                    return buildLife(report);
                }
            },
            new CoverageTrendMethodCoverageDatasetProducer(view) {
                protected BuildLife getBuildLifeForReport(CoverageReport report) {
                    return buildLife(report);
                }
            },
            new CoverageTrendBranchCoverageDatasetProducer(view) {
                protected BuildLife getBuildLifeForReport(CoverageReport report) {
                    return buildLife(report);
                }
            }
        };
        // With the same pattern the producers presumably use, 0.5 formats as "50.0%" in a locale
        // with a dot separator, giving the prefix "50.0% for s2 on ".
        String expected = new DecimalFormat("0.0%").format(0.5) + " for s2 on ";

        for (CoverageTrendDatasetProducer producer : producers) {
            // Report 1 has no percentage, so only report 2 is expected as a column.
            CategoryDataset dataset = (CategoryDataset) producer.produceDataset(null);
            Assert.assertEquals(1, dataset.getColumnCount());
            // Row 0, column 0 is the only charted value, so its tooltip must describe report 2 and
            // not report 1, which comes before it in charting order.
            String tooltip = producer.generateToolTip(dataset, 0, 0);
            Assert.assertTrue(producer.getProducerId() + ": " + tooltip,
                    tooltip != null && tooltip.startsWith(expected));
        }
    }
}
