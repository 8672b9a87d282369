/*
 * Holds the per-node attributes that AIter, Action, BatchTest, DIter, DT, Doc and HtmlStep each
 * keep: display and type strings, icon numbers, a filter flag, a status and optional top and
 * bottom panes.
 */
package com.torrotix.anthill3.domain.report.qtp;

/**
 * NodeArgs data.
 */
public class NodeArgs {

    private String eType = null;
    /**
     * icon and nRep are primitive ints and filter a boolean, so they read 0 and false until set,
     * while the String and pane fields read null.
     */
    private int icon;
    private int nRep;
    private boolean filter;
    private String status;
    private String iconSel = null;
    private String nType = null;
    private String disp = null;
    /**
     * Both panes are optional; a BtmPane keeps its own "HTML" default view type even when attached
     * here.
     */
    private TopPane topPane = null;
    private BtmPane btmPane = null;
    
    public String getDisp() {
        return disp;
    }
    
    public void setDisp(String disp) {
        this.disp = disp;
    }
    
    public String getEType() {
        return eType;
    }
    
    public void setEType(String type) {
        this.eType = type;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getIconSel() {
        return iconSel;
    }

    public void setIconSel(String iconSel) {
        this.iconSel = iconSel;
    }

    public String getNType() {
        return nType;
    }

    public void setNType(String type) {
        this.nType = type;
    }

    public int getNRep() {
        return nRep;
    }

    public void setNRep(int rep) {
        this.nRep = rep;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public TopPane getTopPane() {
        return topPane;
    }
    
    public void setTopPane(TopPane topPane) {
        this.topPane = topPane;
    }
    
    public BtmPane getBtmPane() {
        return btmPane;
    }
    
    public void setBtmPane(BtmPane btmPane) {
        this.btmPane = btmPane;
    }

}
