/*
 * Holds general run information from a report: product name and version, operating system, host
 * and document location, all plain strings that stay null until set.
 */
package com.torrotix.anthill3.domain.report.qtp;

/**
 * General data.
 */
public class General {
	
	/**
	 * No field is checked or normalized; each setter stores whatever it is given, null or empty
	 * strings included.
	 */
	private String productName = null;
	private String productVer = null;
	private String os = null;
	private String host = null;
	private String docLocation = null;
	
    public String getDocLocation() {
        return docLocation;
    }
    
    public void setDocLocation(String docLocation) {
        this.docLocation = docLocation;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public String getOs() {
        return os;
    }
    
    public void setOs(String os) {
        this.os = os;
    }
    
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String productName) {
        this.productName = productName;
    }
    
    public String getProductVer() {
        return productVer;
    }
    
    public void setProductVer(String productVer) {
        this.productVer = productVer;
    }
}
