package com.torrotix.anthill3.domain.sourceviewer;

/**
 * Interface implemented by objects that may contain a SourceViewer reference
 */
public interface SourceViewable {
    /**
     * Returns the viewer used to build source links for this object.
     */
    public SourceViewer getSourceViewer();
}
