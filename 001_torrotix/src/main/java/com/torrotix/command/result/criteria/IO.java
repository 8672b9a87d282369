package com.torrotix.command.result.criteria;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Input helpers for result criteria and post-process scripts.
 */
public final class IO {

    private IO() {
    }

    /**
     * Reads the rest of a reader as text. The reader is not closed.
     */
    public static String readText(Reader in) throws IOException {
        return IOUtils.toString(in);
    }
}
