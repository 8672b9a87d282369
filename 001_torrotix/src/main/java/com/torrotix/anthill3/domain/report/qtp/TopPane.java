package com.torrotix.anthill3.domain.report.qtp;

/**
 * TopPane data: the path of what the top pane of a node shows.
 */
public class TopPane {

    private String path = null;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
