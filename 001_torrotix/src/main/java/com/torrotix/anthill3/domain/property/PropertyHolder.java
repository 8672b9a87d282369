/*
 * Contract for objects that keep properties of type P, which are listed, looked up, added and
 * removed by name. A holder can also name the holder that a given property is inherited from.
 */
package com.torrotix.anthill3.domain.property;

import java.util.List;

/**
 * Interface for objects which can contain properties.
 */
public interface PropertyHolder<P extends Property> {

    String getHolderDescrition();

    List<P> getPropertyList();

    @Deprecated
    P[] getPropertyArray();

    P getProperty(String name);

    boolean hasProperty(String name);

    void addProperty(P property);

    void removeProperty(String name);

    PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name);
}
