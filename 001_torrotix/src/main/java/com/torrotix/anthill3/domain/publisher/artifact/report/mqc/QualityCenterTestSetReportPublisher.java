/*
 * Holds the test set, folder, project name and domain name that this report publisher keeps on top
 * of the inherited report settings. Each setter calls setDirty before storing, even when the value
 * is unchanged. duplicate copies the inherited attributes and then the four fields through those
 * setters.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.mqc;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

/**
 * Report publisher specific to HP Quality Center. This class can be used for
 * marshalling/unmarshalling specifics associated with HPQC test runs.
 */
public class QualityCenterTestSetReportPublisher extends ReportPublisher {

	private String testSet;
	private String folder;
	private String projectName;
	private String domainName;
	
	public QualityCenterTestSetReportPublisher() {
		super();
	}
	
	public String getTestSet() {
		return testSet;
	}

	public void setTestSet(String testSet) {
		setDirty();
		this.testSet = testSet;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		setDirty();
		this.folder = folder;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		setDirty();
		this.projectName = projectName;
	}
	
	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		setDirty();
		this.domainName = domainName;
	}
	
	@Override
	public Publisher duplicate() {
		// The copy refers to the same String instances, which cannot change because strings are
		// immutable.
		QualityCenterTestSetReportPublisher result = new QualityCenterTestSetReportPublisher();
		copyCommonAttributes(result);
		result.setTestSet(getTestSet());
		result.setFolder(getFolder());
		result.setProjectName(getProjectName());
		result.setDomainName(getDomainName());
		return result;
	}

}
