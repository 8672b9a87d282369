/*
 * Converts single values to and from their XML text form. convertToString writes Class objects by
 * name, WorkflowPropertyTypeEnum values by getName, and anything else with String.valueOf.
 * convertToObject parses text back into the requested type, and its checks run in a fixed order,
 * so strings, Boolean and empty text are settled before any primitive or wrapper parsing.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.workflow.WorkflowPropertyTypeEnum;

public class DefaultItemMarshallingStrategy
implements ItemMarshallingStrategy<Object> {
    public String convertToString(Object value) {
        if (value != null) {
            if (Class.class.isInstance(value)) {
                // Class.getName gives the binary name, which Class.forName in convertToObject
                // accepts, so a Class value survives a round trip.
                return ((Class) value).getName();
            }
            else if (WorkflowPropertyTypeEnum.class.isInstance(value)) {
                return ((WorkflowPropertyTypeEnum) value).getName();
            }
            else {
                return String.valueOf(value);
            }

        } else {
            return null;
        }
    }

    public Object convertToObject(Class<Object> convertTo, String value)
    throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }

        if (value != null) {
            // If the destination is a String, just return it
            if (convertTo.isAssignableFrom(String.class)) {
                return value;

            }

            // Special case
            if (convertTo.equals(Boolean.class)) {
                return Boolean.valueOf(value);
            }

            // Handle the zero length value
            if (value.length() == 0) {
                return null;
            }

            // Primitive targets come back boxed; a number that fails to parse throws
            // NumberFormatException, which is unchecked and is not wrapped here.
            if (convertTo.isPrimitive()) {
                if (convertTo.equals(boolean.class)) {
                    return Boolean.valueOf(value);

                } else if (convertTo.equals(byte.class)) {
                    return Byte.valueOf(value);

                } else if (convertTo.equals(char.class)) {
                    // Only the first character is kept: "abc" gives 'a'.
                    return Character.valueOf(value.charAt(0));

                } else if (convertTo.equals(short.class)) {
                    return Short.valueOf(value);

                } else if (convertTo.equals(int.class)) {
                    return Integer.valueOf(value);

                } else if (convertTo.equals(long.class)) {
                    return Long.valueOf(value);

                } else if (convertTo.equals(float.class)) {
                    return Float.valueOf(value);

                } else if (convertTo.equals(double.class)) {
                    return Double.valueOf(value);

                } else {
                    // Reached for void.class, the one primitive class not listed above.
                    throw new MarshallingException(
                            "Attempting to unmarshal to a unknown type of primitive " +
                    "field '" + convertTo.getName() + "'."
                    );
                }

            } else {
                if (convertTo.equals(Byte.class)) {
                    return Byte.valueOf(value);

                } else if (convertTo.equals(Character.class)) {
                    return Character.valueOf(value.charAt(0));

                } else if (convertTo.equals(Short.class)) {
                    return Short.valueOf(value);

                } else if (convertTo.equals(Integer.class)) {
                    return Integer.valueOf(value);

                } else if (convertTo.equals(Long.class)) {
                    return Long.valueOf(value);

                } else if (convertTo.equals(Float.class)) {
                    return Float.valueOf(value);

                } else if (convertTo.equals(Double.class)) {
                    return Double.valueOf(value);

                } else if (convertTo.equals(Class.class)){
                    // Class.forName throws ClassNotFoundException, which this method declares,
                    // when the name cannot be loaded.
                    return Class.forName(value);
                } else if (convertTo.equals(WorkflowPropertyTypeEnum.class)){
                    return WorkflowPropertyTypeEnum.getEnum(value);
                } else {
                    throw new UnableToConvertException(
                    "Unable to convert the string '" + value + "' to type '" + convertTo.getName() + "'."
                            );
                }
            }

        } else {
            return null;
        }
    }
}
