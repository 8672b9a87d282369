package com.torrotix.codestation2.common.xml;

/**
 * An error that reports the details of its failure as named items.
 */
public interface WithErrorItems {
    void addItems(ErrorItemContext context);
}
