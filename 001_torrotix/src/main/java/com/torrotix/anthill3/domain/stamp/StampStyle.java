/*
 * A persistent stamp style: a named, described entry with a sequence number that places it within
 * its owning stamp style group. The group is kept both as a persistent handle and as a transient
 * cached object, which getStampStyleGroup fills from the handle on demand.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;

public class StampStyle 
    extends AbstractPersistent {

    private static final long serialVersionUID = 1448342022664013349L;
    
    private transient StampStyleGroup stampStyleGroup = null;
    protected Handle stampStyleGroupHandle = null;

    private String name = null;
    private String description = null;
    /**
     * Stays -1 unless set; StampStyleGroup.addStampStyle sets it to the style's index in the
     * group's list.
     */
    private int seq = -1;
    
    public StampStyle(StampStyleGroup stampStyleGroup) {
        setStampStyleGroup(stampStyleGroup);
    }
    
    /**
     * Leaves the group handle null; a group is attached later through setStampStyleGroup, which
     * StampStyleGroup.addStampStyle calls.
     */
    public StampStyle(boolean isNew) {
        super(isNew);
    }

    protected void setStampStyleGroup(StampStyleGroup stampStyleGroup) {
        setDirty();
        this.stampStyleGroupHandle = new Handle(stampStyleGroup);
        this.stampStyleGroup = stampStyleGroup;
    }

    public StampStyleGroup getStampStyleGroup() {
        if (stampStyleGroup == null && stampStyleGroupHandle != null) {
            stampStyleGroup = (StampStyleGroup) stampStyleGroupHandle.dereference();
        }
        return stampStyleGroup;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    public void setSeq(int seq) {
        setDirty();
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }
}
