/*
 * Script helper that reads stamp values from the build life returned by
 * BuildLifeLookup.getCurrent, giving null when there is none.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;

public final class StampLookup {

    public static String getLatestStampValue() {
        String result = null;

        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            BuildLifeStamp stamp = buildLife.getLatestStamp();
            // A build life with no stamps also yields null.
            if (stamp != null) {
                result = stamp.getStampValue();
            }
        }

        return result;
    }

    public static String getLatestStampValueForStyle(String styleName) {
        BuildLife buildLife = BuildLifeLookup.getCurrent();

        // Returns null when there is no current build life, as getLatestStampValue does.
        String result = buildLife != null ? buildLife.getLatestStampValueForStyle(styleName) : null;

        return result;
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private StampLookup() {
    }

}
