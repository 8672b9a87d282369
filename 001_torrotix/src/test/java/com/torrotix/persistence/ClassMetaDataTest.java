/*
 * Exercises ClassMetaData's reflection over a two-level class with private fields and a private
 * constructor. It covers creating an instance, copying state out and in, setting a field by name,
 * and metaDataEquals, which skips fields marked @MetaDataIgnoreEquals.
 */
package com.torrotix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassMetaDataTest {

    static class Base {
        private String name;
        @MetaDataIgnoreEquals
        private long version;
    }

    static class Item extends Base {
        private int count;
        private String[] tags;

        /**
         * Private, yet createNewInstance is still expected to build an Item.
         */
        private Item() {
        }
    }

    private static Item item(String name, long version, int count, String... tags) {
        // Base's private fields are not inherited members of Item, so they are reached through a
        // cast to Base.
        Item item = new Item();
        ((Base) item).name = name;
        ((Base) item).version = version;
        item.count = count;
        item.tags = tags;
        return item;
    }

    @Test
    public void stateInjectedIntoNewInstanceGivesEqualObject() throws Exception {
        Item original = item("build", 3, 7, "a", "b");
        ClassMetaData<Item> md = ClassMetaData.get(Item.class);

        Item copy = md.createNewInstance();
        md.injectState(copy, md.extractState(original));

        assertTrue(ClassMetaData.metaDataEquals(original, copy));
        // the superclass field ignored by metaDataEquals is part of the state too
        assertEquals(3L, md.getFieldMetaData("version").extractValue(copy));
    }

    @Test
    public void changedFieldMakesObjectsDiffer() {
        Item first = item("build", 3, 7, "a", "b");
        Item second = item("build", 3, 7, "a", "b");
        // "name" is declared on Base, so the by-name lookup is expected to cover superclass
        // fields.
        ClassMetaData.get(Item.class).injectFieldValue(second, "name", "deploy");

        assertFalse(ClassMetaData.metaDataEquals(first, second));
    }

    @Test
    public void ignoredFieldDoesNotCount() {
        // These two differ only in version (1 against 2), the ignored field.
        assertTrue(ClassMetaData.metaDataEquals(item("build", 1, 7, "a"), item("build", 2, 7, "a")));
    }
}
