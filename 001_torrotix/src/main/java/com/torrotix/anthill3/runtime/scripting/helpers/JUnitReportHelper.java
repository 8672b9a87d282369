package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.publisher.artifact.report.JUnitReportPublisher;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.anthill3.domain.report.junit.JUnitReport;
import com.torrotix.anthill3.domain.report.junit.JUnitReportGenerator;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.paths.ReportDataPathHelper;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The JUnitReportHelper class provides an easy way to gather JUnitReports.
 * 
 */
public final class JUnitReportHelper {
    
    /**
     * Get JUnitReports for the current JobTrace.
     * 
     * @return Array of JUnitReports.
     * @throws ReportGenerationException
     */
    public static JUnitReport[] getJUnitReport() throws ReportGenerationException {
        // JobTraceLookup returns null when neither a running step nor a LookupContext supplies a
        // JobTrace.
        return getReportFromTrace(JobTraceLookup.getCurrent());
    }

    /**
     * Get JUnitReports from a JobTrace.
     * 
     * @param jobTrace A JobTrace to collect JUnitReports from.
     * @return Array of JUnitReports.
     * @throws ReportGenerationException
     */
    public static JUnitReport[] getReportFromTrace(JobTrace jobTrace)
            throws ReportGenerationException {
        List resultList = new ArrayList();
        String locationRaw = ReportDataPathHelper.getInstance().getBaseReportDataPath(jobTrace);
        VarService varService = VarService.getInstance();
        // The base path may hold variable references, so VarService resolves it before it is used
        // as a file path.
        String junitRootName = varService.resolve(locationRaw);
        File junitRootDir = new File(junitRootName);

        // A missing root, or one that is a plain file, gives an empty array rather than an
        // exception.
        if (junitRootDir.exists() && junitRootDir.isDirectory()) {
            File[] junitDirs  = junitRootDir.listFiles();

            // only directories whose name starts with "junit" hold JUnit report data
            for (int i = 0; i < junitDirs.length; i++) {
                if (junitDirs[i].isDirectory() && junitDirs[i].getName().startsWith("junit")) {
                    File junitDataDir = new File(junitDirs[i], "data");
                    if (junitDataDir.exists() && junitDataDir.isDirectory()) {
                        // Each data directory gets its own generator, pointed at that one
                        // directory.
                        JUnitReportGenerator generator = 
                            new JUnitReportGenerator(new JUnitReportPublisher());
                        generator.setDirectoryContainingReportFiles(junitDataDir);
                        // One report per junit directory that contains a data subdirectory.
                        // listFiles guarantees no order, so report order may differ between runs.
                        resultList.add(generator.generate());
                    }
                }
            }
        }
        
        JUnitReport[] result = new JUnitReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Get all JUnitReports for a WorkflowCase.
     * 
     * @param wcase
     * @return Array of JUnitReports for a WorkflowCase.
     * @throws ReportGenerationException
     */
    public static JUnitReport[] getJUnitReportArray(WorkflowCase wcase)
            throws ReportGenerationException {
        List<JUnitReport> resultList = new ArrayList<JUnitReport>();
        
        // Reports are concatenated in trace order; a ReportGenerationException from any trace ends
        // the whole call.
        JobTrace[] traceArray = wcase.getJobTraceArray();
        
        for (int j = 0; j < traceArray.length; j++) {
            JUnitReport[] reports = getReportFromTrace(traceArray[j]);
            if (reports != null) {
                Collections.addAll(resultList, reports);
            }
        }
        
        JUnitReport[] result = new JUnitReport[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    private JUnitReportHelper() {
        // empty
    }
}
