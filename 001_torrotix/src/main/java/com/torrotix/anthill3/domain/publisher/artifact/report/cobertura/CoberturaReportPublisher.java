package com.torrotix.anthill3.domain.publisher.artifact.report.cobertura;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Publishes a report of Cobertura coverage XML; like the Emma publisher it can also publish the
 * raw coverage data from a data directory.
 */
public class CoberturaReportPublisher extends ReportPublisher {

    protected boolean publishData = false;
    protected String baseDataDirectory = null;

    public CoberturaReportPublisher() {
        super();
    }
    /**
     * @return Returns the publishData.
     */
    public boolean isPublishData() {
        return publishData;
    }

    /**
     * @param publishData The publishData to set.
     */
    public void setPublishData(boolean publishData) {
        // The publisher is marked dirty only when the value actually changes, so setting the same
        // value again leaves it clean.
        if (this.publishData != publishData) {
            setDirty();
            this.publishData = publishData;
        }
    }
    /**
     * @return Returns the baseDataDirectory.
     */
    public String getBaseDataDirectory() {
        return baseDataDirectory;
    }
    /**
     * @param baseDataDirectory The baseDataDirectory to set.
     */
    public void setBaseDataDirectory(String baseDataDirectory) {
        // As with the flag, only a changed value marks the publisher dirty.
        if (!ObjectUtil.isEqual(this.baseDataDirectory, baseDataDirectory)) {
            setDirty();
            this.baseDataDirectory = baseDataDirectory;
        }
    }

    
	@Override
    public Publisher duplicate() {
        CoberturaReportPublisher result = new CoberturaReportPublisher();
        
        // The static type of result is CoberturaReportPublisher, so this call uses the overload below
        // and copies the Emma fields too.
        copyCommonAttributes(result);
        
        return result;
    }

    /**
     * Inherited attributes are copied first, then the data directory and flag. The setters dirty
     * the copy only where a value differs from its default.
     */
    protected void copyCommonAttributes(CoberturaReportPublisher publisher) {
        super.copyCommonAttributes(publisher);
        
        publisher.setBaseDataDirectory(getBaseDataDirectory());
        publisher.setPublishData(isPublishData());
    }
}
