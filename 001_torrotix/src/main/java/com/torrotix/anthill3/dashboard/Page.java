package com.torrotix.anthill3.dashboard;

import java.io.Serializable;
import java.util.Date;

/**
 * A definition of a subset of a result set.  Offset and length indicate how 
 * many items in the result set to deliver and at what index of the result set to start
 * delivering them.  A length of zero means the entire result set is to be delivered
 * starting at the offset.<br/>
 * <br/>
 * The start and end fields indicate an optional date window; null means unbounded.<br/>
 * <br/>
 * The contains check returns true for all indexes if the length is zero.
 */
public final class Page implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    
    private Date start;
    private Date end;
    private long offset;
    private int length;
    
    
    /**
     * Class constructor.
     * @param offset
     * @param length
     */
    public Page(long offset, int length) {
        super();
        
        if (offset < 0) {
            throw new IllegalArgumentException("offset < 0");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }
        
        this.offset = offset;
        this.length = length;
    }
    
    /**
     * Class constructor.
     * @param start The Start date, null for no start date.
     * @param end The end date, null for no end date.
     */
    public Page(Date start, Date end) {
        // Offset and length stay 0, so this page is unpaged and contains every index.
        super();
        
        setStart(start);
        setEnd(end);
    }
    
    /**
     * Class constructor.
     * @param start The Start date, null for no start date.
     * @param end The end date, null for no end date.
     * @param offset The offset data should be delivered from, must be >= 0.
     * @param length The length of the data set to deliver, must be >= 0,
     * and a length of 0 means the whole set should be delivered.
     */
    public Page(Date start, Date end, long offset, int length) {
        // Offset and length are validated before the dates are copied, so a bad value throws
        // first.
        this(offset, length);
        
        setStart(start);
        setEnd(end);
    }
    
    /**
     * @return The offset from the beginning of the result set at which to start
     * delivering result values.
     */
    public long getOffset() {
        return offset;
    }
    
    /**
     * The length of the data window.
     * @return A length of zero means the entire result set is to be delivered
     * starting at the offset.
     */
    public int getLength() {
        return length;
    }
    
    /**
     * @return The Start date, null means unbounded start.
     */
    public Date getStart() {
        return (Date)(start == null ? null : start.clone());
    }
    
    /**
     * Set the start date.
     * @param start The start date to set.
     */
    private void setStart(Date start) {
        this.start = (Date)(start == null ? null : start.clone());
    }
    
    /**
     * @return The end date, null means unbounded end.
     */
    public Date getEnd() {
        return (Date)(end == null ? null : end.clone());
    }
    
    /**
     * Set the end date.
     * @param end The end date to set.
     */
    private void setEnd(Date end) {
        this.end = (Date)(end == null ? null : end.clone());
    }
    
    /**
     * @param index The index to check
     * @return True if the length is zero or the index is within the data entries
     * specified by the offset and length.
     */
    public boolean contains(long index) {
        // Offset 20 with length 10 contains indexes 20 through 29 but not 30. The sum is a long
        // because offset is a long. Length 0 contains every index.
        return ( (length <= 0 || (index >= offset && index < (offset + length)) ));
    }
    
    /**
     * @return True if either start or end date are not null.
     */
    public boolean isTimeConstrained() {
        return (start != null || end != null);
    }
    
    /**
     * @return True if the length is not set to zero, i.e. the page view behavior is enabled.
     */
    public boolean isPaged() {
        // Agrees with contains: length 0 means no paging.
        return length != 0;
    }
    
    /**
     * @return This object as a string.
     */
    public String toString() {
        StringBuilder s = new StringBuilder("Page {");
        s.append("offset: ").append(offset);
        s.append("; length: ").append(length);
        // Dates print through Date.toString in the JVM default time zone; null prints "null".
        s.append("; start: ").append(start);
        s.append("; end: ").append(end);
        s.append("}");
        
        return s.toString();
    }
    
    
}
