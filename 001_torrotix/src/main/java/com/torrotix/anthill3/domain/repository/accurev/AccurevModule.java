/*
 * Holds the settings of one Accurev source module (workspace, stream, history stream, directory
 * offset and two flags) as a serializable repository module. Each setter compares the new value
 * with the current one and calls setDirty only on a real change, so writing an unchanged value
 * leaves the module untouched. duplicate builds a copy through those same setters. hashCode and
 * equals both take the owner plus all six settings into account.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * The XML element names in these annotations are the same names that AccurevModuleXMLMarshaller
 * writes and reads by hand, including the abbreviated label-on-hist-stream.
 */
@XMLSerializableElement(name="accurev-module")
public class AccurevModule 
extends RepositoryModule {
    

//////////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////////
    private static final long serialVersionUID = 1L;


//////////////////////////////////////////////////////////////////////////////
// Instance Data
//////////////////////////////////////////////////////////////////////////////
    @XMLBasicElement(name="directoryOffset")
    protected String dirOffset = null;
    
    @XMLBasicElement(name="workspace-name")
    protected String workspaceName;
    
    @XMLBasicElement(name="stream-name")
    protected String streamName;
    
    @XMLBasicElement(name="history-stream-name")
    protected String historyStreamName;
    
    /**
     * Both flags start as false, and unmarshalling leaves them false when their elements are
     * missing.
     */
    @XMLBasicElement(name="disable-time-lock")
    protected boolean disableTimeLock = false;
    
    @XMLBasicElement(name="label-on-hist-stream")
    protected boolean labelOnHistoryStream = false;
    
    
//////////////////////////////////////////////////////////////////////////////
// Setters / Getters
//////////////////////////////////////////////////////////////////////////////
    public String getDirectoryOffset() {
        return dirOffset;
    }
    
    public void setDirectoryOffset(String dirOffset) {
        // Comparing before assigning means that calling a setter with the value it already holds
        // never reaches setDirty; the other setters follow the same pattern.
        if (!ObjectUtil.isEqual(this.dirOffset, dirOffset)) {
            setDirty();
            this.dirOffset = dirOffset;
        }
    }

    public String getStreamName() {
        return streamName;
    }
    
    public void setStreamName(String streamName) {
        if (!ObjectUtil.isEqual(this.streamName, streamName)) {
            setDirty();
            this.streamName = streamName;
        }
    }
    
    public String getWorkspaceName() {
        return workspaceName;
    }
    
    public void setWorkspaceName(String workspaceName) {
        if (!ObjectUtil.isEqual(this.workspaceName, workspaceName)) {
            setDirty();
            this.workspaceName = workspaceName;
        }
    }
    
    public boolean isDisableTimeLock() {
        return disableTimeLock;
    }
    
    public void setDisableTimeLock(boolean disableTimeLock) {
        if (this.disableTimeLock != disableTimeLock) {
            setDirty();
            this.disableTimeLock = disableTimeLock;
        }
    }
    
    public boolean isLabelOnHistoryStream() {
        return labelOnHistoryStream;
    }
    
    public void setLabelOnHistoryStream(boolean labelOnHistoryStream) {
        if (this.labelOnHistoryStream != labelOnHistoryStream) {
            setDirty();
            this.labelOnHistoryStream = labelOnHistoryStream;
        }
    }
    
    public String getHistoryStreamName() {
        return this.historyStreamName;
    }
    
    public void setHistoryStreamName(String name) {
        if (!ObjectUtil.isEqual(this.historyStreamName, name)) {
            setDirty();
            this.historyStreamName = name;
        }
    }

    /**
     * Copies the six settings through the setters, so on the new instance each value that differs
     * from the field default triggers setDirty. The owner is not copied.
     */
    public AccurevModule duplicate() {
        AccurevModule dupe = new AccurevModule();
        dupe.setDirectoryOffset(getDirectoryOffset());
        dupe.setDisableTimeLock(isDisableTimeLock());
        dupe.setHistoryStreamName(getHistoryStreamName());
        dupe.setLabelOnHistoryStream(isLabelOnHistoryStream());
        dupe.setStreamName(getStreamName());
        dupe.setWorkspaceName(getWorkspaceName());
        return dupe;
    }
    
    @Override
    public int hashCode() {
        int hashCode = 0;
        
        // weight most sub-hashCodes by distinct primes so that objects with
        // the same subHashCodes in a different order are less likely to collide

        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += getWorkspaceName() == null ? 0 : getWorkspaceName().hashCode();
        hashCode += getDirectoryOffset() == null ? 0 : getDirectoryOffset().hashCode() * 3;
        hashCode += getStreamName() == null ? 0 : getStreamName().hashCode() * 5;
        hashCode += getHistoryStreamName() == null ? 0 : getHistoryStreamName().hashCode() * 7;
        // Worked example: with only workspace "a" set (String hash 97), no owner, and both flags
        // false, the sum is 97 + 1237*11 + 1237*13 = 29785, since Boolean.hashCode gives 1237 for
        // false and 1231 for true. Sums that exceed the int range wrap around, which still yields
        // a usable hash.
        hashCode += Boolean.valueOf(isDisableTimeLock()).hashCode() * 11;
        hashCode += Boolean.valueOf(isLabelOnHistoryStream()).hashCode() * 13;
        
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two modules count as equal when all of the fields used by hashCode above match, so this
        // must stay consistent with hashCode above.
        return obj != null 
                && obj instanceof AccurevModule
                && ObjectUtil.isEqual(getOwner(), ((AccurevModule) obj).getOwner())
                && ObjectUtil.isEqual(getWorkspaceName(), ((AccurevModule) obj).getWorkspaceName())
                && ObjectUtil.isEqual(getDirectoryOffset(), ((AccurevModule) obj).getDirectoryOffset())
                && ObjectUtil.isEqual(getStreamName(), ((AccurevModule) obj).getStreamName())
                && ObjectUtil.isEqual(getHistoryStreamName(), ((AccurevModule) obj).getHistoryStreamName())
                && isDisableTimeLock() == ((AccurevModule) obj).isDisableTimeLock()
                && isLabelOnHistoryStream() == ((AccurevModule) obj).isLabelOnHistoryStream();
    }
}
