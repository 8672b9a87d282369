package com.torrotix.codestation2.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers shared by the code-station client.
 */
public final class Util {
    private Util() {
    }

    /**
     * A copy of the list that can't be changed, so later changes to the given list don't show.
     */
    public static <T> List<T> immutableList(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
    }
}
