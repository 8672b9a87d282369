/*
 * Holds one bar of a bar graph: an optional series name, a value and a day. The three shorter
 * constructors pass a null series name or a boxed value on to the four-argument one.
 */
package com.torrotix.anthill3.metrics;

import java.io.Serializable;
import java.util.Date;

/**
 * This class holds the data for bar graphs, with an optional series name.
 */
public class BarGraphData implements Serializable {
    /**
     * Serial version UID needed by serializable.
     */
    private static final long serialVersionUID = -8240120177711334499L;
    
    private String seriesName = null;
    private Long value = null;
    private Date date = null;
    
    public BarGraphData(long value, Date day) {
        this(null, Long.valueOf(value), day);
    }
    
    public BarGraphData(Long value, Date day) {
        this(null, value, day);
    }
    
    public BarGraphData(String seriesName, long value, Date day) {
        this(seriesName, Long.valueOf(value), day);
    }
    
    public BarGraphData(String seriesName, Long value, Date day) {
        this.value = value;
        
        // Copies the date so later changes to the caller's Date cannot move this bar; getDay hands
        // out a copy for the same reason, and null stays null.
        this.date = day == null ? null : (Date)day.clone();
        this.seriesName = seriesName;
    }
    
    public Long getValue() {
        return value;
    }

    public Date getDay() {
        return date == null ? null : (Date) date.clone();
    }

    public String getSeriesName() {
        return seriesName;
    }
}
