package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 * A report whose name and metadata come from the caller. executeScript runs a BeanShell file
 * through BSF.
 */
public class BshReportBase implements Report {

    private String name = null;
    private ReportMetaData metaData = null;

    public BshReportBase(String name, ReportMetaData metaData) {
        super();
        this.name = name;
        this.metaData = metaData;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#getName()
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#getMetaData()
     */
    public ReportMetaData getMetaData() {
        return metaData;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.services.report.Report#runReport(java.lang.Object[])
     */
    public ReportOutput runReport(Object[] paramArray) {
        ReportOutput result = null;

        return result;
    }
    
    
    /**
     * run a beanshell report script
     *
     * @param spath path identifying script to be executed
     */
    public void executeScript(String spath) throws AnthillException {
        // A new manager is created for every call, so no engine state carries over between
        // scripts.
        BSFManager mgr = new BSFManager();
    
        try {
            String script = getScriptContent(spath);
            String lang = "beanshell"; 
            // The path is passed as the source name for BSF error messages. The two zeros are the
            // starting line and column it reports against.
            mgr.exec(lang, spath,0, 0, script);
        } catch (BSFException e) {
            // BSF and read failures are wrapped as AnthillException. A missing file instead
            // surfaces as IllegalArgumentException from getScriptContent.
            throw new AnthillException(e);
        } catch (IOException e) {
            throw new AnthillException(e);
        }          
    }


    /**
     * Utility for creating a String from the contents of the
     * file identified by the parameter <code>spath</code>.
     *
     * @param spath path identifying script to be executed
     * @return the resulting script contents
     */
    protected String getScriptContent(String spath) throws IOException {
        StringBuilder result = new StringBuilder();
    
        Reader in = null;
        File file = new File(spath);
        try {
            // The file is read in 256-character chunks until read returns -1. FileReader decodes
            // with the platform default charset.
            char[] buf = new char[256];
            in = new FileReader(file);
            int read = 0;
            while( (read = in.read(buf)) > 0 ) {
                result.append(buf, 0, read);
            }
        }
        catch (FileNotFoundException e) {
            // A missing file becomes an unchecked exception, so callers that only catch
            // IOException will not catch it.
            throw new IllegalArgumentException("script file not found ["+ file+"]");
        }
        finally {
            // A failure on close is swallowed so it cannot replace the content already read or an
            // exception already in flight.
            if( in != null ) {
                try {
                    in.close();
                }
                catch (IOException e) { /* ignore */ }
            }
        }

        return result.toString();
    }  
}
