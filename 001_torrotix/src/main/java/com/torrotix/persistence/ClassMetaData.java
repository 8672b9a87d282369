package com.torrotix.persistence;

import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective metadata of a class: its instance fields, from the topmost superclass down to the
 * class itself. The state of an object is the array of the values of its non-transient fields, in
 * the order of {@link #getFieldMetaDataArray()}; it can be extracted from one object and injected
 * back into it or into another instance of the same class.
 */
public class ClassMetaData<T> {
    private static final Map<Class<?>, ClassMetaData<?>> class2metaData =
        new ConcurrentHashMap<Class<?>, ClassMetaData<?>>();

    private static final Comparator<Field> FIELD_NAME_ORDER = new Comparator<Field>() {
        public int compare(Field f1, Field f2) {
            return f1.getName().compareTo(f2.getName());
        }
    };

    //----------------------------------------------------------------------------------------------
    /**
     * @return the (cached) metadata of clazz
     */
    @SuppressWarnings("unchecked")
    public static <T> ClassMetaData<T> get(Class<T> clazz) {
        ClassMetaData<T> result = (ClassMetaData<T>) class2metaData.get(clazz);
        if (result == null) {
            result = new ClassMetaData<T>(clazz);
            class2metaData.put(clazz, result);
        }
        return result;
    }

    /**
     * @return the metadata of the class of the given name
     * @throws ClassNotFoundException if there is no such class
     */
    public static ClassMetaData<?> get(String className)
    throws ClassNotFoundException {
        return get(Class.forName(className));
    }

    /**
     * @return the metadata of the runtime class of object
     */
    @SuppressWarnings("unchecked")
    public static <T> ClassMetaData<T> getFor(T object) {
        return (ClassMetaData<T>) get(object.getClass());
    }

    /**
     * Compares two objects field by field. They are equal when they have the same class and every
     * field not marked {@link MetaDataIgnoreEquals} holds equal values (arrays compared by
     * content).
     */
    public static boolean metaDataEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null || !o1.getClass().equals(o2.getClass())) {
            return false;
        }
        for (FieldMetaData fmd : getFor(o1).allFields) {
            if (!fmd.isIgnoreEquals()
                && !valueEquals(fmd.extractValue(o1), fmd.extractValue(o2))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces, in every field of target, each value that is a key of old2new by its mapped value.
     * Elements of arrays, lists, sets and map values held in the fields are replaced the same way.
     */
    @SuppressWarnings("unchecked")
    public static void replaceValues(Object target, Map<?, ?> old2new) {
        for (FieldMetaData fmd : getFor(target).allFields) {
            if (fmd.getField().getType().isPrimitive()) {
                continue;
            }
            Object value = fmd.extractValue(target);
            if (value == null) {
                continue;
            }
            if (isMapped(old2new, value)) {
                fmd.injectValue(target, old2new.get(value));
            }
            else if (value instanceof Object[]) {
                Object[] array = (Object[]) value;
                for (int i = 0; i < array.length; i++) {
                    if (isMapped(old2new, array[i])) {
                        array[i] = old2new.get(array[i]);
                    }
                }
            }
            else if (value instanceof List) {
                ListIterator<Object> it = ((List<Object>) value).listIterator();
                while (it.hasNext()) {
                    Object element = it.next();
                    if (isMapped(old2new, element)) {
                        it.set(old2new.get(element));
                    }
                }
            }
            else if (value instanceof Collection) {
                Collection<Object> collection = (Collection<Object>) value;
                List<Object> replaced = new ArrayList<Object>();
                for (Object element : collection) {
                    if (isMapped(old2new, element)) {
                        replaced.add(element);
                    }
                }
                for (Object element : replaced) {
                    collection.remove(element);
                    collection.add(old2new.get(element));
                }
            }
            else if (value instanceof Map) {
                for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                    if (isMapped(old2new, entry.getValue())) {
                        entry.setValue(old2new.get(entry.getValue()));
                    }
                }
            }
        }
    }

    private static boolean isMapped(Map<?, ?> old2new, Object value) {
        return value != null && old2new.containsKey(value);
    }

    private static boolean valueEquals(Object v1, Object v2) {
        if (v1 == v2) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        if (v1.getClass().isArray() && v2.getClass().isArray()) {
            return Arrays.deepEquals(new Object[] {v1}, new Object[] {v2});
        }
        return v1.equals(v2);
    }

    //----------------------------------------------------------------------------------------------
    private final Class<T> clazz;
    /** every instance field, superclass fields first */
    private final FieldMetaData[] allFields;
    /** the non-transient instance fields: the state */
    private final FieldMetaData[] stateFields;
    /** field name to field; a field of a subclass hides one of the same name above it */
    private final Map<String, FieldMetaData> name2field = new HashMap<String, FieldMetaData>();

    private ClassMetaData(Class<T> clazz) {
        this.clazz = clazz;

        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }

        List<FieldMetaData> all = new ArrayList<FieldMetaData>();
        List<FieldMetaData> state = new ArrayList<FieldMetaData>();
        for (Class<?> c : hierarchy) {
            Field[] fields = c.getDeclaredFields();
            // sorted so that the state order is the same in every JVM (client and server)
            Arrays.sort(fields, FIELD_NAME_ORDER);
            for (Field field : fields) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || field.isSynthetic()) {
                    continue;
                }
                FieldMetaData fmd = new FieldMetaData(field);
                all.add(fmd);
                name2field.put(field.getName(), fmd);
                if (!Modifier.isTransient(mod)) {
                    state.add(fmd);
                }
            }
        }
        this.allFields = all.toArray(new FieldMetaData[all.size()]);
        this.stateFields = state.toArray(new FieldMetaData[state.size()]);
    }

    /**
     * @return the class this metadata describes
     */
    public Class<T> getTargetClass() {
        return clazz;
    }

    /**
     * @return the metadata of the named field (declared here or in a superclass), or null if the
     * class has no such instance field
     */
    public FieldMetaData getFieldMetaData(String fieldName) {
        return name2field.get(fieldName);
    }

    /**
     * @return the metadata of the non-transient instance fields, in state order
     */
    public FieldMetaData[] getFieldMetaDataArray() {
        return stateFields.clone();
    }

    /**
     * Writes value into the named field of target.
     * @throws IllegalArgumentException if the class has no such field
     */
    public void injectFieldValue(Object target, String fieldName, Object value) {
        FieldMetaData fmd = getFieldMetaData(fieldName);
        if (fmd == null) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName());
        }
        fmd.injectValue(target, value);
    }

    /**
     * @return the values of the non-transient fields of target, in the order of
     * getFieldMetaDataArray()
     */
    public Object[] extractState(Object target) {
        Object[] result = new Object[stateFields.length];
        for (int i = 0; i < stateFields.length; i++) {
            result[i] = stateFields[i].extractValue(target);
        }
        return result;
    }

    /**
     * Writes back a state taken by extractState into target.
     */
    public void injectState(Object target, Object[] state) {
        if (state.length != stateFields.length) {
            throw new IllegalArgumentException("State of " + state.length + " values does not fit the "
                + stateFields.length + " fields of " + clazz.getName());
        }
        for (int i = 0; i < stateFields.length; i++) {
            stateFields[i].injectValue(target, state[i]);
        }
    }

    /**
     * Creates an instance through the no-argument constructor, whatever its visibility.
     */
    public T createNewInstance()
    throws PersistenceException {
        return createNewInstance(new Class<?>[0]);
    }

    /**
     * Creates an instance through the constructor with the given parameter types, whatever its
     * visibility.
     */
    public T createNewInstance(Class<?>[] types, Object... args)
    throws PersistenceException {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        }
        catch (NoSuchMethodException e) {
            throw new PersistenceException("No constructor " + clazz.getSimpleName()
                + Arrays.toString(types) + " in " + clazz.getName(), e);
        }
        catch (InvocationTargetException e) {
            throw new PersistenceException("Error creating " + clazz.getName() + ": "
                + e.getCause(), e.getCause());
        }
        catch (InstantiationException e) {
            throw new PersistenceException("Cannot instantiate " + clazz.getName(), e);
        }
        catch (IllegalAccessException e) {
            throw new PersistenceException("Cannot access constructor of " + clazz.getName(), e);
        }
    }
}
