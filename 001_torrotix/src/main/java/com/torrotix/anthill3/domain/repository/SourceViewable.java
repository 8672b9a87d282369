/*
 * Marks objects that carry a replaceable SourceViewer used to build source links.
 */
package com.torrotix.anthill3.domain.repository;

public interface SourceViewable {
    public SourceViewer getSourceViewer();
    
    public void setSourceViewer(SourceViewer viewer);
}
