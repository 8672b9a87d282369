package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.commons.util.StringUtil;

import java.util.Date;

/**
 * Class that represents a stamp for a build life.
 */
public class BuildLifeStamp extends AbstractPersistentDependent {

    /**
     * Stamp value, style handle and origin are persisted. The style object is transient and is
     * recovered from the handle on demand.
     */
    private static final long serialVersionUID = 4272406632845321197L;

    /** The value of the stamp */
    protected String stampValue;

    /** The date when the stamp was created */
    protected Date stampDate;

    /** Pointer to the {@link StampStyle} instance */
    private transient StampStyle stampStyle;
    /** Handle to the StampStyle of this stamp */
    protected Handle stampStyleHandle;
    /** Origin of this stamp */
    protected BuildLifeStampOrigin origin;

    
    /** Constructor with a stamp value and style */
    protected BuildLifeStamp(String stampValue, StampStyle stampStyle,
            BuildLifeStampOrigin origin) {
        // A stamp needs a non-empty value, a style and an origin. Any of them missing throws
        // IllegalArgumentException before any field is set.
        if (StringUtil.isEmpty(stampValue)) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created with a empty stamp value.");
        }
        if (stampStyle == null) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created without a stamp style reference.");
        }
        if (origin == null) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created without a stamp origin.");
        }
        
        this.stampValue = stampValue;
        // The creation time is taken when the object is built, not passed in.
        this.stampDate = new Date();
        this.stampStyleHandle = Handle.valueOf(stampStyle);
        this.stampStyle = stampStyle;
        this.origin = origin;
    }
    
    /**
     * Takes the style as a handle only, so getStampStyle loads it on first use. Unlike the other
     * constructor, nothing here is checked and the date may be null.
     */
    protected BuildLifeStamp(String stampValue, Date stampDate, Handle stampStyleHandle, BuildLifeStampOrigin origin) {
        this.stampValue = stampValue;
        setStampDate(stampDate);
        this.stampStyleHandle = stampStyleHandle;
        this.origin = origin;
    }
    
    /**
     * @return The value of the stamp.
     */
    public String getStampValue() {
        return stampValue;
    }

    /**
     * @return The date the stamp was created.
     */
    public Date getStampDate() {
        // Date is mutable, so callers get a copy and cannot change the stored date.
        return stampDate == null ? null : (Date) stampDate.clone();
    }
    
    /**
     * @param date Date the stamp was created.
     */
    protected void setStampDate(Date date) {
        this.stampDate = date == null ? null : (Date) date.clone();
    }

    /**
     * @return The stamp style used with this stamp.
     */
    public StampStyle getStampStyle() {
        // The style is transient, so it is null after deserialization or after the handle-only
        // constructor. It is loaded once from the handle and then cached. With no handle, the
        // result is null.
        if (stampStyle == null) {
            if (stampStyleHandle != null) {
                stampStyle = (StampStyle) stampStyleHandle.dereference();
            }
        }
        return stampStyle;
    }
    
    public BuildLifeStampOrigin getOrigin() {
        return origin;
    }
}
