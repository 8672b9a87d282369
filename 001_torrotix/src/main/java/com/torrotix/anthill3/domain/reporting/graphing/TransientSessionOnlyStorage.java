/*
 * Caches cewolf chart images in the HTTP session, one attribute per chart under the key from
 * getKey, each wrapped in a SerializableChartImage. The page-context overload returns the existing
 * key without storing when the chart is already held, and otherwise stores through the session
 * overload.
 */
package com.torrotix.anthill3.domain.reporting.graphing;

import de.laures.cewolf.CewolfException;
import de.laures.cewolf.ChartImage;
import de.laures.cewolf.storage.AbstractSessionStorage;
import de.laures.cewolf.storage.SerializableChartImage;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class TransientSessionOnlyStorage extends AbstractSessionStorage {
    public String storeChartImage(ChartImage chart, PageContext pageContext)
            throws CewolfException {
        if (contains(chart, pageContext)) {
            return getKey(chart);
        } else {
            HttpSession session = pageContext.getSession();
            return storeChartImage(chart, session);
        }
    }
    
    public String storeChartImage(ChartImage chart, HttpSession session)
        throws CewolfException {
        String sessionKey = getKey(chart);
        // Locking on the session object serializes this write with any other code synchronizing on
        // the same session.
        synchronized (session) {
            session.setAttribute(sessionKey, getCacheObject(chart));
        }
        return sessionKey;
    }
    
    public boolean contains(ChartImage chart, HttpSession session) {
        // Any non-null attribute under the chart's key counts as stored, and this read takes no
        // lock.
        Object temp = session.getAttribute(getKey(chart));
        return temp != null;
    }

    protected Object getCacheObject(ChartImage chart) throws CewolfException {
        return new SerializableChartImage(chart);
    }
}
