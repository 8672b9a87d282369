package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * The step configs that a source class (a builder, publisher, integration or source config type)
 * provides. A source class provides the concrete step config classes that sit in its own package;
 * a class without one for a kind of step takes its superclass's. For a kind of step the package
 * has several configs for, the one whose public constructor takes the source class wins, then the
 * one named after the source class ("JiraCreateIssueIntegration" gives
 * "JiraCreateIssueIntegrationStepConfig"), then the one with the shortest name (the plain
 * "SvnLabelStepConfig" before "SvnRemoteLabelStepConfig").
 */
public class WithStepConfigMetaData {

    private static final Logger log = Logger.getLogger(WithStepConfigMetaData.class);

    private static final String STEP_CONFIG = "StepConfig";

    private static final Map<Class<?>, WithStepConfigMetaData> cache =
        new HashMap<Class<?>, WithStepConfigMetaData>();

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    /**
     * @param sourceType the builder, publisher, integration or source config class
     * @return the step configs the class provides
     * @throws MarshallingException if the classes of its package cannot be listed
     */
    public static WithStepConfigMetaData get(Class<?> sourceType) throws MarshallingException {
        if (sourceType == null) {
            throw new MarshallingException("No class given to look up step configs for");
        }
        synchronized (cache) {
            WithStepConfigMetaData result = cache.get(sourceType);
            if (result == null) {
                result = new WithStepConfigMetaData(sourceType, findStepConfigClasses(sourceType));
                cache.put(sourceType, result);
            }
            return result;
        }
    }

    /**
     * @return the concrete StepConfig classes in the package of the given class
     */
    private static List<Class<? extends StepConfig>> findStepConfigClasses(Class<?> sourceType)
    throws MarshallingException {
        String className = sourceType.getName();
        int lastDot = className.lastIndexOf('.');
        String packageName = lastDot < 0 ? "" : className.substring(0, lastDot);
        String path = packageName.replace('.', '/');
        
        ClassLoader loader = sourceType.getClassLoader();
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        
        List<Class<? extends StepConfig>> result = new ArrayList<Class<? extends StepConfig>>();
        if (loader == null) {
            return result;
        }
        
        TreeSet<String> simpleNames = new TreeSet<String>();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
                    String[] names = dir.list();
                    if (names != null) {
                        for (String name : names) {
                            addClassName(simpleNames, name);
                        }
                    }
                }
                else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    JarFile jar = connection.getJarFile();
                    try {
                        String prefix = path + "/";
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
                                addClassName(simpleNames, name.substring(prefix.length()));
                            }
                        }
                    }
                    finally {
                        jar.close();
                    }
                }
            }
        }
        catch (IOException e) {
            throw new MarshallingException("Unable to list the classes of package " + packageName, e);
        }
        
        for (String simpleName : simpleNames) {
            String name = packageName.length() == 0 ? simpleName : packageName + "." + simpleName;
            try {
                Class<?> clazz = Class.forName(name, false, loader);
                if (StepConfig.class.isAssignableFrom(clazz)
                        && !clazz.isInterface()
                        && !Modifier.isAbstract(clazz.getModifiers())) {
                    result.add(clazz.asSubclass(StepConfig.class));
                }
            }
            catch (ClassNotFoundException e) {
                log.debug("Unable to load " + name, e);
            }
            catch (LinkageError e) {
                log.debug("Unable to load " + name, e);
            }
        }
        return result;
    }

    /**
     * Adds the name of a top-level class file without its extension.
     */
    private static void addClassName(TreeSet<String> simpleNames, String fileName) {
        if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
            simpleNames.add(fileName.substring(0, fileName.length() - ".class".length()));
        }
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final Class<?> sourceType;
    private final List<Class<? extends StepConfig>> stepConfigClasses;
    private final Map<Class<?>, StepConfigMetaData> stepConfigMetaDataMap =
        new HashMap<Class<?>, StepConfigMetaData>();

    private WithStepConfigMetaData(Class<?> sourceType, List<Class<? extends StepConfig>> stepConfigClasses) {
        this.sourceType = sourceType;
        this.stepConfigClasses = stepConfigClasses;
    }

    /**
     * @param stepConfigType the kind of step, such as LabelStepConfig.class
     * @return the meta data of the concrete step config of that kind for the source class, or
     * null if it provides none
     */
    public StepConfigMetaData getStepConfigMetaData(Class<?> stepConfigType) {
        synchronized (stepConfigMetaDataMap) {
            if (stepConfigMetaDataMap.containsKey(stepConfigType)) {
                return stepConfigMetaDataMap.get(stepConfigType);
            }
        }
        
        StepConfigMetaData result = null;
        Class<? extends StepConfig> stepConfigClass = selectStepConfigClass(stepConfigType);
        if (stepConfigClass != null) {
            result = new StepConfigMetaData(stepConfigClass);
        }
        else {
            Class<?> superclass = sourceType.getSuperclass();
            if (superclass != null && superclass != Object.class) {
                try {
                    result = get(superclass).getStepConfigMetaData(stepConfigType);
                }
                catch (MarshallingException e) {
                    log.warn("Unable to look up step configs of " + superclass.getName(), e);
                }
            }
        }
        
        synchronized (stepConfigMetaDataMap) {
            stepConfigMetaDataMap.put(stepConfigType, result);
        }
        return result;
    }

    /**
     * @return the concrete step config class of the given kind in the source class's package that
     * best fits the source class, or null if there is none
     */
    private Class<? extends StepConfig> selectStepConfigClass(Class<?> stepConfigType) {
        List<Class<? extends StepConfig>> candidates = new ArrayList<Class<? extends StepConfig>>();
        for (Class<? extends StepConfig> clazz : stepConfigClasses) {
            if (stepConfigType.isAssignableFrom(clazz)) {
                candidates.add(clazz);
            }
        }
        
        // configs built from an instance of exactly this kind of source
        if (candidates.size() > 1) {
            List<Class<? extends StepConfig>> fromSource = new ArrayList<Class<? extends StepConfig>>();
            for (Class<? extends StepConfig> clazz : candidates) {
                Constructor<?> constructor = StepConfigMetaData.findConstructor(clazz, sourceType);
                if (constructor != null && constructor.getParameterTypes()[0] != Object.class) {
                    fromSource.add(clazz);
                }
            }
            if (!fromSource.isEmpty()) {
                candidates = fromSource;
            }
        }
        
        Class<? extends StepConfig> result = null;
        String namedAfterSource = sourceType.getSimpleName() + STEP_CONFIG;
        for (Class<? extends StepConfig> clazz : candidates) {
            if (clazz.getSimpleName().equals(namedAfterSource)) {
                return clazz;
            }
            // candidates are in name order, so the first of the shortest names is kept
            if (result == null || clazz.getSimpleName().length() < result.getSimpleName().length()) {
                result = clazz;
            }
        }
        return result;
    }
}
