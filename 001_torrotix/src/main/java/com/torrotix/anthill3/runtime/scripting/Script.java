package com.torrotix.anthill3.runtime.scripting;

import java.util.Map;

/**
 * A script that can be called
 */
public interface Script<T> {
    /**
     * calls the script
     */
    T call(Map<String, ?> args) throws Exception;
}
