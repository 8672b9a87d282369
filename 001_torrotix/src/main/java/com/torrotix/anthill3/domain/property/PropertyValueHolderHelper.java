package com.torrotix.anthill3.domain.property;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Copies plain properties into a PropertyValueHolder.
 */
public class PropertyValueHolderHelper {

    /**
     * Sets every property of props on the holder, all with the given secure flag. Properties from
     * defaults of props are included. A value already held under the same name is replaced. A null
     * props adds nothing.
     */
    public void addAll(PropertyValueHolder<?> holder, Properties props, boolean secure) {
        if (props != null) {
            Enumeration<?> names = props.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                holder.setPropertyValue(name, props.getProperty(name), secure);
            }
        }
    }
}
