/*
 * Declares the two-way conversion between one value of type T and its text form, used for item and
 * basic values in XML.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

public interface ItemMarshallingStrategy<T> {
    @SuppressWarnings("unchecked")
    public abstract String convertToString(T value);

    public abstract T convertToObject(Class<T> convertTo, String value)
    throws MarshallingException, UnableToConvertException, ClassNotFoundException;
}
