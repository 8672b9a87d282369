package com.torrotix.anthill3.runtime.scripting;

import bsh.Parser;

import groovy.lang.GroovyShell;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.CodeBuffer;
import org.apache.log4j.Logger;

/**
 * Service for evaluating small amounts of code in a variety of scripting
 * languages. The code may refer to previously defined variables and classes,
 * but can declare new ones. Evaluation requires a locally running JVM with all
 * necessary classes. Static methods are convenience wrappers around a shared
 * evaluator instance.
 * 
 * <p>
 * An example, runs a bean shell script, and then does something with the
 * result.
 * 
 * <pre>
 * String script = &quot;return 2 * a + b;&quot;;
 * Object result = ScriptEvaluator.evaluate(script, new String[] { &quot;a&quot;, &quot;b&quot; },
 *         new Object[] { 1, 2 });
 * if (((Integer) result).intValue() != 4) {
 *     System.out.println(&quot;error: wrong answer&quot;);
 * }
 * </pre>
 * 
 */
public class ScriptEvaluator {
    private static final Logger log = Logger.getLogger(ScriptEvaluator.class);
    /**
     * Shared evaluator that every static entry point delegates to.
     */
    private static final ScriptEvaluator instance = new ScriptEvaluator();

    // the packages from which "helper" classes will be populated
    private static String[] helperPkgs = {"com.torrotix.anthill3.runtime.scripting.helpers",
        "com.torrotix.anthill3.runtime.scripting.properties"};

    /**
     * The whole input must match: letters only for the extension, a colon, then the script. The
     * group is greedy and DOTALL lets it span lines, so the script runs up to the last closing
     * brace. For "${gvy:a}b}", group 1 is "gvy" and group 2 is "a}b".
     */
    static final Pattern SCRIPTLET_PATTERN = 
        Pattern.compile("\\$\\{([a-zA-Z]+):(.*)\\}", Pattern.MULTILINE | Pattern.DOTALL);
    
    /**
     * BEANSHELL, GROOVY and JAVASCRIPT are passed unchanged to BSFManager as language names. CLASS
     * is handled in this class instead.
     */
    public static final String BEANSHELL = "beanshell";
    public static final String CLASS = "class";
    public static final String GROOVY = "groovy";
    public static final String JAVASCRIPT = "javascript";
    
    public static final String JYTHON = "jython";
    public static final String JRUBY = "jruby";
    
    /**
     * Only languages in this array run through the ${ext:script} form. JYTHON and JRUBY are not
     * listed.
     */
    private static final String [] SUPPORTED_LANGUAGES = new String[] {BEANSHELL, GROOVY, CLASS, JAVASCRIPT};

    static {
        // sorted for presentation
        Arrays.sort(SUPPORTED_LANGUAGES);
    }

    private static final Map<String,String> extension2language;
    
    static {
        // Both short extensions and full language names are checked before asking BSF. For
        // example, "gvy" and "groovy" both map to GROOVY.
        Map <String,String> ext2lang = new HashMap <String,String>();
        ext2lang.put("class", CLASS);
        ext2lang.put("gvy", GROOVY);
        ext2lang.put("bsh", BEANSHELL);
        ext2lang.put("js", JAVASCRIPT);
        ext2lang.put("groovy", GROOVY);
        ext2lang.put("beanshell", BEANSHELL);
        ext2lang.put("javascript", JAVASCRIPT);
        // Read-only once class initialization finishes.
        extension2language = Collections.unmodifiableMap(ext2lang);
    }
    
    protected static ScriptEvaluator getInstance() {
        return instance;
    }

    /**
     * @return all currently supported languages for this evaluator
     * @see ScriptEvaluator#CLASS
     * @see ScriptEvaluator#GROOVY
     * @see ScriptEvaluator#BEANSHELL
     */
    public static String[] getSupportedLanguages() {
        // defensive copying SUPPORTED_LANGUAGES
        return SUPPORTED_LANGUAGES.clone();
    }
    
    /**
     * @param language 
     * @return whether this evaluator supports invoking scripts in the 
     *     specified language.
     * @see ScriptEvaluator#CLASS
     * @see ScriptEvaluator#GROOVY
     * @see ScriptEvaluator#BEANSHELL
     */
    static boolean isLanguageSupported(String language) {
        // This is a linear search, so the sorted order of the array is not relied on here.
        return Arrays.asList(SUPPORTED_LANGUAGES).contains(language);
    }

    /**
     * Evaluates a script in the ${scriptExt:script} syntax with no parameters.
     * @throws ScriptException if something goes wrong with script evaluation
     */
    public static Object evaluate(String scriptString) {
        // Returns null for a null string or one not in the ${ext:script} form. Failures during
        // evaluation still surface as ScriptException.
        return instance.doEvaluate(scriptString, null);
    }
    
    /**
     * Takes a script embedded in the ${scriptExt:script} syntax.  The whole
     * string must follow this syntax; strings that do not are not evaluated
     * and <code>null</code> is returned.
     * 
     * Script language identifiers are the language specific file 
     * extensions, for example:
     *     gvy = groovy
     *     bsh = beanshell
     *     js = javascript
     * Other extensions are resolved through the BSFManager, but the resulting
     * language is only evaluated if it is one of the supported languages.
     * 
     * An escaped closing brace "\}" inside the script is unescaped before
     * evaluation.
     * @param s       the script string
     * @param params  parameters made available to the script
     * @return the result of the script, or <code>null</code> if it was not evaluated
     */
    public static Object evaluate(String s, Map<String,Object> params) {
        return instance.doEvaluate(s, params);
    }
    
    /**
     * @deprecated use {@link #evaluate(String, String, Map)} instead
     * @throws ScriptException if something goes wrong with eval.
     */
    @Deprecated
    public static Object evaluate(String script, String[] paramNames, Object[] params)
        throws ScriptException {
        // The legacy overloads without a language default to BeanShell.
        return evaluate(script, ScriptEvaluator.BEANSHELL, paramNames, params, null, null);
    }

    /**
     * @deprecated use {@link #evaluate(String, String, Map, String[], BSFManagerHandle)} instead
     * @throws ScriptException if something goes wrong with eval.
     */
    @Deprecated
    public static Object evaluate(String script, String[] paramNames, Object[] params,
                String[] addImports) throws ScriptException {
        return evaluate(script, ScriptEvaluator.BEANSHELL, paramNames, params, addImports, null);
    }
    
    /**
     * @deprecated use {@link #evaluate(String, String, Map, String[], BSFManagerHandle)} instead
     * @throws ScriptException if something goes wrong with eval.
     */
    @Deprecated
    public static Object evaluate(String script, String language, String[] paramNames, Object[] params)
        throws ScriptException {
        return evaluate(script, language, paramNames, params, null, null);
    }

    /**
     * @deprecated use {@link #evaluate(String, String, Map, String[], BSFManagerHandle)} instead
     * @throws ScriptException if something goes wrong with eval.
     */
    @Deprecated
    public static Object evaluate(String script, String language, String[] paramNames, Object[] params, String[] addImports)
        throws ScriptException {
        return evaluate(script, language, paramNames, params, addImports, null);
    }

    /**
     * @deprecated use {@link #evaluate(String, String, Map, String[], BSFManagerHandle)} instead
     * @throws ScriptException if something goes wrong with eval.
     */
    @Deprecated
    public static Object evaluate(String script, String language, String[] paramNames, Object[] params, String[] addImports, BSFManagerHandle handle)
        throws ScriptException {
        Map<String, Object> paramMap = new HashMap<String, Object>();

        // Names and values must both be null or both be non-null with equal lengths. A null pair
        // gives an empty map. A repeated name keeps its last value.
        if (paramNames != null || params != null) {
            if (paramNames == null || params == null || paramNames.length != params.length) {
                throw new IllegalArgumentException("ParametersNames and Parameter Array are different lengths/nullity");
            }
            
            for (int i = 0; i < paramNames.length; i++) {
                paramMap.put(paramNames[i], params[i]);
            }
        }
        
        return evaluate(script, language, paramMap, addImports, handle);
    }
    
    /**
     * Evaluates the snippet of code with no parameters.
     * @param script     snippet to evaluate
     * @throws ScriptException
     */
    public static Object evaluate(String script, String language) throws ScriptException {
        // The cast selects the Map overload. A bare null would be ambiguous with the deprecated
        // five-argument String[] overload.
        return evaluate(script, language, (Map<String,?>) null, null, null);
    }

    /**
     * Evaluates the snippet of code with the parameters passed in.
     * @param script     snippet to evaluate
     * @param params      params to pass in
     * @throws ScriptException
     */
    public static Object evaluate(String script, String language, Map<String,?> params) 
        throws ScriptException {
        return evaluate(script, language, params, null, null);
    }
    
    /**
     * Evaluates the snippet of code with the parameters and additional import packages passed in.
     * @param script     snippet to evaluate
     * @param params      params to pass in
     * @param addImports additional imports to add to script
     * @throws ScriptException
     */
    public static Object evaluate(String script, String language, Map<String,?> params, String[] addImports)
        throws ScriptException {
        return evaluate(script, language, params, addImports, null);
    }
    
    /**
     * Evaluates the snippet of code with the additional import packages passed in.
     * @param script     snippet to evaluate
     * @param addImports additional imports to add to script
     * @throws ScriptException
     */
    public static Object evaluate(String script, String language, String[] addImports)
        throws ScriptException {
        // The cast selects the Map overload for the same reason as the two-argument form.
        return evaluate(script, language, (Map<String,?>) null, addImports, null);
    }
    
    /**
     * Evaluates the code in the given script text of the given script 
     * language using the given parameters and given packages
     * to be imported before script evaluation.
     * @param script      script code in lang to evaluate
     * @param language    name of language to eval script in
     * @param params      parameter names mapped to their values
     * @param addImports additional imports to add to script
     * @param handle      if not null, its setManager() method is called
     *                    with the BSFManager used to evaluate the script so the
     *                    caller can hold onto and retrieve the manager variables
     * @throws ScriptException
     */
    public static Object evaluate(String script, String language, Map<String,?> params,
                                  String[] addImports, BSFManagerHandle handle)
        throws ScriptException {
        return instance.doEvaluate(script, language, params, addImports, handle);
    }

    /**
     * Try and syntactically parse the given script.
     * @param script      script code in lang to parse
     * @param language    name of language to parse script in
     * @param addImports additional imports to add to script
     */
    public static void parseScript(String script, String language, String[] addImports) 
        throws ScriptException {
        instance.doParseScript(script, language, addImports);
    }
    
    /**
     * Try and syntactically parse the given script.
     * @param script      script code in lang to parse
     * @param language    name of language to parse script in
     * @throws ScriptException if there is an error in scripting the script or handling
     *         of the script results.
     */
    public static void parseScript(String script, String language) 
        throws ScriptException {
        parseScript(script, language, null);
    }

    /**
     * Try and syntactically parse some BeanShell code.
     * @param script      Script code
     */
    public static void parseBshScript(String script) 
        throws ScriptException {
        parseScript(script, ScriptEvaluator.BEANSHELL);
    }
    
    /**
     * Returns the string representing the package import statements for the 
     * given collection of packages.
     * @param language
     * @param packages
     * @return
     */
    public static String getImportPackages(String language, Collection<String> packages) {
        return getImportPackages(language, packages.toArray(new String[0]));
    }
    
    /**
     * Returns the string representing the package import statements for the 
     * given array of packages.
     * @param language
     * @param packages array of package name strings
     * @throws IllegalArgumentException for any unknown package import strategy
     * @return
     */
    public static String getImportPackages(String language, String[] packages) {
        // A null package list gives an empty string for any language. An unknown language only
        // throws when packages is non-null.
        String result = "";
        
        if (packages != null) {

            if (BEANSHELL.equals(language) || GROOVY.equals(language)) { 
                StringBuilder s = new StringBuilder("");
                for (String package1 : packages) {
                    // One wildcard import per package with no separator, e.g. "a.b" gives "import
                    // a.b.*;".
                    s.append("import ").append(package1).append(".*;");
                }
                result = s.toString();
            }
            else if (JAVASCRIPT.equals(language)) {
                StringBuilder s = new StringBuilder("");
                for (String package1 : packages) {
                    // Rhino-style import, e.g. "a.b" gives "importPackage(Packages.a.b);".
                    s.append("importPackage(Packages.").append(package1).append(");");
                }
                result = s.toString();
            }
            else if (CLASS.equals(language)) {
                // no-op
            }
            else {
                throw new IllegalArgumentException(language 
                        + " is not a supported scripting language at this time.");
            }
        }
        
        return result;
    }
    
    /**
     * Protected so that only the shared instance and subclasses are created. Callers go through
     * the static methods.
     */
    protected ScriptEvaluator() {
    }

    /**
     * Performs the evaluation of the string passed in
     * @param string
     * @param params
     * @return
     */
    protected Object doEvaluate(String string, Map<String,Object> params) {
        // Null input yields null rather than an exception.
        if (string == null) {
            return null;
        }
        
        Object result = null;
        Matcher matcher = SCRIPTLET_PATTERN .matcher(string);

        if (matcher.matches()) {
            String fileExt = matcher.group(1);
            // The extension is resolved through the fixed table first, then through BSF.
            String scriptLang = getScriptLanguage(fileExt);
            
            if (scriptLang == null) {
                log.debug("Did not recognize script extension " + fileExt);
            }
            else if (ScriptEvaluator.isLanguageSupported(scriptLang)) {                
                // Only the escaped form \} is unescaped; every other backslash is kept as written.
                String script = matcher.group(2).replace("\\}", "}");
                // This form never adds extra imports or passes a handle.
                result = doEvaluate(script, scriptLang, params, null, null);
            }
            else {
                log.warn("Did not evaluate script because the script language " 
                        + "was not one of supported languages " + Arrays.toString(ScriptEvaluator.SUPPORTED_LANGUAGES) +
                        ".  Script: " + string);
            }
        }
        else {
            log.debug("Did not evaluate script because the script was not in " 
                    + "${<scriptExt>:<script>} format.  Script: " + string);
        }
        
        return result;
    }
    
    /**
     * @param script
     * @param language
     * @param params each parameter name must be key and value maps to the parameter Object declared
     * @param addImports 
     * @param handle
     * @throws ScriptException
     */
    protected Object doEvaluate(String script, String language, Map<String,?> params, String[] addImports, BSFManagerHandle handle) 
        throws ScriptException {
        
        Object result = null;
        
        // A null script returns before the language check, so a null language is only rejected
        // when there is a script.
        if (script == null) {
            return null;
        }
        
        if (language == null) {
            throw new IllegalArgumentException("A language must be specified for the script");
        }
        
        if (params == null) {
            params = Collections.emptyMap();
        }
        
        // A new manager is created per call, so beans declared here do not carry over to another
        // evaluation.
        BSFManager mgr = new BSFManager();
        
        if (handle != null) {
            // The handle receives the manager before evaluation, so the caller gets it even when
            // eval throws.
            handle.setManager(mgr);
        }
        
        try {
            //give the script access to the passed in parameters
            //this way we can keep the same calling convention
            for (Map.Entry<String, ?> nvp : params.entrySet()) {
                String name = nvp.getKey();
                Object value = nvp.getValue();
                // A null value is declared with a null type.
                Class<?> type = value == null ? null : value.getClass();

                log.debug("Adding param: " + name);
                mgr.declareBean(name, value, type);
            }
            
            if (ScriptEvaluator.CLASS.equals(language)) {
                // Class scripts receive the parameter map directly, not the beans declared above.
                result = evaluateJavaClass(script, params);
            }
            else {        
                String runScript = addHelperImports(script, language, addImports);            
                
                if (log.isDebugEnabled()) {
                    log.debug("Running " + language + " script: " + runScript);
                }
    
                // "noFile" and the zeros are only the source name, line and column BSF uses in its
                // reports.
                result = mgr.eval(language, "noFile", 0, 0, runScript);
            }
        }
        catch (Exception e) {
            // Every failure is logged and rethrown as a new ScriptException, including one already
            // thrown on the CLASS path.
            ScriptException se = newScriptException(e);
            log.error("Evaluating a script resulted in an exception: " + script, se);
            throw se;
        }
        
        return result;
    }

    /**
     * Try and syntactically parse the given script.
     * @param script      script code in lang to parse
     * @param language    name of language to parse script in
     * @param addImports additional imports to add to script
     */
    protected void doParseScript(String script, String language, String[] addImports)
        throws ScriptException {
        // Only the final BSF branch prepends helper imports and addImports. The BeanShell, Groovy
        // and CLASS checks see the script as given.
        try {
            if (ScriptEvaluator.BEANSHELL.equals(language)) {
                // Line() returns true at end of input, so this loop consumes statements until then
                // and throws on the first syntax error.
                Parser parser = new Parser(new StringReader(script));
                while (!parser.Line());
            }
            else if (ScriptEvaluator.GROOVY.equals(language)) {
                GroovyShell shell = new GroovyShell();
                shell.parse(script);
            }
            else if (ScriptEvaluator.CLASS.equals(language)) {
                // For CLASS the script is a class name. This checks that it loads, implements
                // Script and has a public no-argument constructor, without creating an instance.
                validateJavaClass(script);
            }
            else {
                BSFManager mgr = new BSFManager();
                String runScript = addHelperImports(script, language, addImports);
                log.debug("running " + language + " script: " + runScript);
                // Compiles into a throwaway buffer without running the script.
                mgr.compileScript(language, "noFile", 0, 0, runScript, new CodeBuffer());
            }
        }
        catch (Exception e) {
            // Unlike doEvaluate, the exception is wrapped as is, with no BSF unpacking and no
            // logging.
            throw new ScriptException(e);
        }
    }
    
    /**
     * Prefixes the script with the language's package import statements for
     * the helper packages and for each package passed in the addImports array
     * @param script
     * @param language
     * @param addImports
     * @return
     */
    String addHelperImports(String script, String language, String[] addImports) {
        // Order is helper packages, then caller imports, then the script. For groovy with no
        // addImports, the result is "import
        // com.torrotix.anthill3.runtime.scripting.helpers.*;import
        // com.torrotix.anthill3.runtime.scripting.properties.*;" followed by the script.
        // Unsupported languages throw IllegalArgumentException here.
        return 
            getImportPackages(language, helperPkgs)
            + getImportPackages(language, addImports)
            + script; 
    }
    
    /**
     * Returns the script language that has been registered to the 
     * given script extension or null if no language has been registered.
     * @param scriptLangExt The script language extension
     * @return The script language that has been registered.
     */
    String getScriptLanguage(String scriptLangExt) {
        // If the fixed table has no entry, BSF guesses the language from a synthetic file name
        // "script.<ext>".
        String scriptLang = extension2language.get(scriptLangExt);
        if (scriptLang == null) {
            try {
                scriptLang = BSFManager.getLangFromFilename("script." + scriptLangExt);
            }
            catch (BSFException e) {
                if (log.isDebugEnabled()) {
                    log.debug("BSFManager failed to find interpreter for " + scriptLangExt, e);
                }
            }
        }
        
        return scriptLang;
    }
    
    private void validateJavaClass(String className) {
        // Uses the thread context loader, as evaluateJavaClass does, so parsing and evaluation
        // resolve the same classes.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        
        try {
            Class<?> result = loader.loadClass(className);

            if (!Script.class.isAssignableFrom(result)) {
                throw new ScriptException("Class " + className + " does not implement "
                        + Script.class.getName());
            }
            
            try {
                // Finds only a public constructor with no arguments.
                result.getConstructor();
            }
            catch (NoSuchMethodException e) {
                throw new ScriptException("Class " + className + " has no public nilary constructor");
            }
        }
        catch (ClassNotFoundException e) {
            throw new ScriptException("No class called " + className + " found", e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private Object evaluateJavaClass(String className, Map<String,?> params) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = loader.loadClass(className);
            // A new instance is created for every evaluation. A class that is not a Script fails
            // here with ClassCastException.
            Script<?> instance = (Script<?>) cls.newInstance();
            Object result = instance.call(params);
            return result;
        }
        catch (ClassNotFoundException e) {
            throw new ScriptException("No class called " + className + " found", e);
        }
        catch (ClassCastException e) {
            throw new ScriptException("Class " + className + " does not implement "
                                      + Script.class.getName(), e);
        }
        catch (InstantiationException e) {
            throw new ScriptException("Failed to instantiate " + className, e);
        }
        catch (IllegalAccessException e) {
            throw new ScriptException(
                "Class " + className + " does not have a public constructor", e
            );
        }
        catch (Exception e) {
            throw new ScriptException(e);
        }
    }
    
    /**
     * Wraps a generic {@link Exception}, usually {@link BSFException}
     * in a {@link ScriptException} so that they are more distinguishable.
     * For a {@link BSFException} its target exception, or else its cause,
     * is used as the message source and nested cause of the result.
     * 
     * @param e
     * @return
     */
    private ScriptException newScriptException(Exception e) {
        Throwable cause = e;
        
        // Script errors usually arrive as a BSFException that holds the interpreter's exception as
        // its target. The target is preferred over the cause, and the BSFException itself is kept
        // when neither is set.
        if (e instanceof BSFException) {
            BSFException be = (BSFException)e;
            
            if (be.getTargetException() != null) {
                cause = be.getTargetException();
            }
            else if (e.getCause() != null) {
                cause = be.getCause();
            }
        }
        
        // The message can be null if the chosen cause has none.
        return new ScriptException(cause.getMessage(), cause);
    }
}
