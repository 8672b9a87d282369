/*
 * Writes coverage XML to temporary files and runs the report generator over them. A coverage
 * report must give the overall line and branch rates, plus one group for each package in document
 * order. A file with a test-suite root instead must raise ReportGenerationException.
 */
package com.torrotix.anthill3.domain.report.cobertura;

import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummaryGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Assert;
import org.junit.Test;

public class CoberturaReportGeneratorTest {

    /**
     * Writes the XML as UTF-8 to a temp file that is deleted when the JVM exits, and closes the
     * stream in finally.
     */
    private static File writeReport(String xml) throws IOException {
        File file = File.createTempFile("coverage", ".xml");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(xml.getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
        return file;
    }

    @Test
    public void readsOverallAndPackageCoverage() throws Exception {
        // The report has a DOCTYPE that names an external DTD, and the generator must still read
        // it. Package a.b has an empty classes element; package a.c is self-closing and has the
        // complexity NaN.
        File file = writeReport(
            "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE coverage SYSTEM \"http://cobertura.invalid/xml/coverage-04.dtd\">\n"
            + "<coverage line-rate=\"0.75\" branch-rate=\"0.5\" version=\"1.9\">\n"
            + "  <packages>\n"
            + "    <package name=\"a.b\" line-rate=\"1.0\" branch-rate=\"0.25\" complexity=\"2.5\">\n"
            + "      <classes/>\n"
            + "    </package>\n"
            + "    <package name=\"a.c\" line-rate=\"0.5\" branch-rate=\"0.75\" complexity=\"NaN\"/>\n"
            + "  </packages>\n"
            + "</coverage>\n");

        CoberturaReportGenerator gen = new CoberturaReportGenerator();
        gen.setReportFile(file);
        CoverageSummary summary = ((CoberturaReport) gen.generate()).getCoverageSummary();

        // Rates stay fractions: line-rate 0.75 reads as 0.75, not 75. The 1e-9 tolerance only
        // absorbs floating-point error.
        Assert.assertEquals(0.75, summary.getLinePercentage(), 1e-9);
        Assert.assertEquals(0.5, summary.getBranchPercentage(), 1e-9);
        CoverageSummaryGroup[] groups = summary.getGroupArray();
        // Two packages give two groups, in the order they appear in the file.
        Assert.assertEquals(2, groups.length);
        Assert.assertEquals("a.b", groups[0].getGroupName());
        Assert.assertEquals(1.0, groups[0].getLinePercentage(), 1e-9);
        Assert.assertEquals(0.25, groups[0].getBranchPercentage(), 1e-9);
        Assert.assertEquals(2.5, groups[0].getComplexity(), 1e-9);
        Assert.assertEquals("a.c", groups[1].getGroupName());
        // A complexity written as NaN reads as 0.0.
        Assert.assertEquals(0.0, groups[1].getComplexity(), 1e-9);
    }

    @Test(expected = ReportGenerationException.class)
    public void rejectsOtherReports() throws Exception {
        CoberturaReportGenerator gen = new CoberturaReportGenerator();
        // The root element is testsuite, not coverage, so generate must throw.
        gen.setReportFile(writeReport("<testsuite name=\"x\" tests=\"0\"/>"));
        gen.generate();
    }
}
