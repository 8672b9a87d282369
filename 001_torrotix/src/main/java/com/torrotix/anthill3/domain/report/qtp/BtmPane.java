/*
 * Holds the display settings for a node's bottom pane, attached through NodeArgs: a view type, a
 * path and the wr and asHilite strings.
 */
package com.torrotix.anthill3.domain.report.qtp;

/**
 * BtmPane data.
 */
public class BtmPane {
    
    /**
     * Defaults to "HTML" rather than null, so getVType returns that until setVType replaces it.
     */
    private String vType = "HTML";
    private String path = null;
    private String wr = null;
    private String asHilite = null;
    
    public String getAsHilite() {
        return asHilite;
    }
    
    public void setAsHilite(String asHilite) {
        this.asHilite = asHilite;
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public String getVType() {
        return vType;
    }
    
    public void setVType(String type) {
        this.vType = type;
    }
    
    public String getWr() {
        return wr;
    }
    
    public void setWr(String wr) {
        this.wr = wr;
    }
}
