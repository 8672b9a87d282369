package com.torrotix.anthill3.runtime.scripting;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentPropertyFactory;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.EnvironmentLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * ParameterResolver.java
 *
 * This class is a single shared instance that can resolve parameters in a
 * string.
 *
 * This class handles anthill3 parameters and script evaluation.
 */
public class ParameterResolver {

    private static final Logger log = Logger.getLogger(ParameterResolver.class.getName());

    /**
     * Created eagerly when the class loads. Every static helper routes through this one instance,
     * although the public constructor still allows separate resolvers.
     */
    private static ParameterResolver instance = new ParameterResolver();

    /** Line delimiters for generating multi-value properties */
    public static final String LINE_DELIMITERS = "\r\n";

    /** Maximum iterations for matching/replacing changes. */
    private static final int MAX_TRIES = 100;

    /** Token regular expression. */
    private static final String tokenPatternString =
            "[$][{]"                     // ${
        +   "((?:"                       // start of captured value and uncaptured group
        +       "[^\\\\}]++"             //   any character except \ and }
        +       "|\\\\[}]"               //   or escaped }
        +       "|\\\\(?![}])"           //   or \ that does not escape }
        +   ")*)"                        // end of both groups
        +   "[}]";                       // }

    /** Token regular expression */
    final static Pattern tokenPattern =
        Pattern.compile(tokenPatternString, Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Both evaluators are fixed at construction. Subclasses can pass their own through the
     * protected constructor.
     */
    private final PropertyEvaluator propertyEvaluator;
    private final ScriptEvaluator scriptEvaluator;


    /*************************************************************************
     * This is a factory method to get the instance of ParameterResolver.
     *
     * @return the single instance of ParameterResolver.
     ************************************************************************/
    public static ParameterResolver getInstance() {
        return instance;
    }

    /*************************************************************************
     * Convenience method for getInstance().doResolve().
     *
     * @see     {@link #doResolve}
     *
     * @param   s       Argued parameter.
     * @return          Resolved String.
     ************************************************************************/
    public static String resolve(String s) {
        // A null input comes back as null, because doResolve never enters its loop for null.
        return getInstance().doResolve(s);
    }

    public static String[] resolveMultiLine(String[] s) {
        return resolveMultiValue(s, LINE_DELIMITERS);
    }

    public static String[] resolveMultiLine(String s) {
        return resolveMultiValue(s, LINE_DELIMITERS);
    }

    /**
     * A null array gives null rather than an empty array. Each element may expand into several
     * values, and the output keeps element order.
     */
    public static String[] resolveMultiValue(String[] s, String separatorPattern) {
        String[] result = null;
        if (s != null) {
            List<String> values = new ArrayList<String>();

            for (String current : s) {
                Collections.addAll(values, resolveMultiValue(current,
                        separatorPattern));
            }

            result = values.toArray(new String[values.size()]);
        }
        return result;
    }

    public static String[] resolveMultiValue(String s, String separatorPattern) {
        return getInstance().doResolveMultiValue(s, separatorPattern);
    }

    public static String resolveForSourceConfig(String string,
            SourceConfig sourceConfig) {
        return resolveForSourceConfigAndProperties(string, sourceConfig, null);
    }


   /***************************************************************************
    * @param string The string with the parameters
    * @param sourceConfig The source config
    * @param propertyMap The properties to bind.
    * @return string with parameters replaced.
    **************************************************************************/
    public static String resolveForSourceConfigAndProperties(String string,
            SourceConfig sourceConfig, Map<String, String> propertyMap) {
        String result = null;
        // Captured before anything is bound, so the caller's context can be put back after
        // resolving.
        LookupContext originalContext = LookupContext.getCurrent();
        boolean restoreContext = false;

        if (sourceConfig != null && sourceConfig.getProject() != null) {
            try {
                BuildProfile[] profileArray =
                        BuildProfileFactory.getInstance()
                        .restoreAllForSourceConfig(sourceConfig);

                // bind the property into the context
                if (profileArray != null && profileArray.length > 0) {
                    // Only the first profile's workflow is bound, even when several profiles use
                    // this source config.
                    LookupContext newContext =
                            new LookupContext(sourceConfig.getProject(),
                                    profileArray[0].getWorkflow());

                    // Each supplied property is set on the new context, so it is visible to
                    // parameters resolved below.
                    if (propertyMap != null && propertyMap.size() > 0) {
                        for (String prop : propertyMap.keySet()) {
                            newContext.setPropertyValue(prop,
                                    propertyMap.get(prop), false);
                        }
                    }

                    LookupContext.bind(newContext);
                    restoreContext = true;
                }
            }
            catch (Exception e) {
                // On failure only an error is logged, and resolution still goes ahead with
                // whatever context is currently bound.
                log.error("Error resolving string for source config "
                        + sourceConfig.getId() + " in project "
                        + sourceConfig.getProject().getName());
            }

        }

        // Runs under the new context when one was bound, and otherwise under the caller's context.
        try {
            result = getInstance().doResolve(string);
        }
        finally {
            // Restores only when this method bound a context, so a caller's context is never
            // replaced when no profiles were found.
            if (restoreContext) {
                LookupContext.bind(originalContext);
            }
        }

        return result;
    }


    /*************************************************************************
     * Convenience method to resolve an array of Strings.
     *
     * Does not create a new array; won't work on immutable arrays.
     *
     * @param s       Array to resolve.
     ************************************************************************/
    public static void resolve(String[] s) {
        // A null or empty array is left untouched.
        if (s == null || s.length <= 0) {
            return;
        }

        for (int i = 0; i < s.length; ++i) {
            s[i] = getInstance().doResolve(s[i]);
        }
    }

    /*************************************************************************
     * Convenience method to resolve an array of Strings.
     *
     * Does not create a new array; won't work on immutable arrays.
     *
     * @param s       Array to resolve.
     ************************************************************************/
    public static void resolve(String[][] s) {
        if (s == null || s.length <= 0) {
            return;
        }

        for (int i = 0; i < s.length; ++i) {
            // Null or empty rows are skipped, and other rows are still resolved in place.
            if (s[i] == null || s[i].length <= 0) {
                continue;
            }

            for (int j = 0; j < s[i].length; ++j) {
                s[i][j] = resolve(s[i][j]);
            }
        }
    }


    public static boolean resolveBool(String string) {
        // Only a result equal to "true", ignoring case, counts. Anything else, including null,
        // gives false.
        return "true".equalsIgnoreCase(getInstance().doResolve(string));
    }

    /***************************************************************************
     *
     * @param s to resolve
     * @return s if it contains no parameters, null if resolving does not change
     *         it, otherwise the resolved string.
     **************************************************************************/
    public static String resolveToNull(String s) {
        // A parameterized string that resolves to itself gives null. A string without tokens is
        // returned as is. A null input also gives null, because it is not parameterized.
        String result;
        if (isParameterized(s)) {
            String testResult = resolve(s);
            if (s != null && !s.equals(testResult)) {
                result = testResult;
            }
            else {
                result = null;
            }
        }
        else {
            result = s;
        }
        return result;
    }

   /** *********************************************************************************************
    *
    * @param s contains ${,  } and anything else
    * @return true if s has "${" with a "}" afterwards.
    ************************************************************************************************/
    public static boolean isParameterized(String s) {
        boolean isParameterized = false;
        if (s != null && s.length() > 0) {
            // Uses find, so a token anywhere counts. "a${b}c" is true, while a lone "${" with no
            // closing brace is false.
            isParameterized = tokenPattern.matcher(s).find();
        }
        return isParameterized;
    }

    /*************************************************************************
     *
     * @param rawString
     * @return a set of parameters i.e. with ${}
     ************************************************************************/
    public static Set<String> getParametersIn(String rawString) {
        Set<String> parameters = new HashSet<String>();

        if (rawString != null && rawString.length() > 0) {
            Matcher matcher = tokenPattern.matcher(rawString);
            while (matcher.find()) {
                // The whole match is stored, so the set holds "${name}" rather than "name".
                // Repeated tokens are stored once.
                String rawVarName = matcher.group();
                parameters.add(rawVarName);
            }
        }

        return parameters;
    }

    /***************************************************************************
     *
     * @param s
     * @return the string with the parameters i.e. ${...} removed
     **************************************************************************/
    public static String stripParameters(String s) {
        // Collapsing first turns every token into "${}", so one literal replace removes them all.
        // For example, "a${x}b${y}" becomes "ab".
        return (s == null) ? null
                : collapseParameters(s).replace("${}", "");
    }

    /*************************************************************************
     * Prepare the string for a subsequent parse into parameters.
     *
     * @param s string to return collapsed.
     * @return the input string with each parameter replaced by ${}
     ************************************************************************/
    public static String collapseParameters(String s) {
        // In replaceAll a bare "$" starts a group reference, so it is escaped to emit a literal
        // "${}".
        return (s == null) ? null
                : tokenPattern.matcher(s).replaceAll("\\${}");
    }


   /***************************************************************************
    * Creates a case-sensitive set of values determined to be secure for the
    * current lookup context (and associated project, environment, etc). Null
    * and empty values are removed from the returned set.
    *
    * @return A set of secure values, if any.
    **************************************************************************/
    public static Set<String> getSecurePropertyValues() {
        return getInstance().findSecurePropertyValues();
    }

    /*************************************************************************
     * Creates a resolver with the default evaluators.
     ************************************************************************/
    public ParameterResolver() {
        this(PropertyEvaluator.getInstance(), ScriptEvaluator.getInstance());
    }

    /*************************************************************************
     * Creates a resolver with the given evaluators.
     *
     * @param propertyEvaluator
     * @param scriptEvaluator
     ************************************************************************/
    protected ParameterResolver(PropertyEvaluator propertyEvaluator,
            ScriptEvaluator scriptEvaluator) {

        this.propertyEvaluator = propertyEvaluator;
        this.scriptEvaluator = scriptEvaluator;
    }

    /*************************************************************************
     * Performs parameter resolution on a String. Syntax details are defined
     * in tokenPattern field, matches on ${...}.
     *
     * @param       string  Argued String.
     * @return              Resolved String.
     ************************************************************************/
    protected String doResolve(String string) {

        // Each pass substitutes every token in the current text. The output of one pass is
        // resolved again, so values that contain tokens get expanded too.
        String result = string;
        // the matcher is reset for each pass
        Matcher matcher = tokenPattern.matcher("");
        // Records every intermediate string. A repeat means a fixed point or a cycle, and either
        // one ends the loop.
        Set<String> history = new HashSet<String>();

        // The normal exit is a pass that leaves the text unchanged, so add returns false.
        // MAX_TRIES caps cycles of distinct strings at about 99 passes.
        while (result != null && history.add(result) &&
                history.size() < MAX_TRIES)
        {
            try {
                // Reuses one matcher across passes instead of compiling a new one each time.
                matcher.reset(result); // match any remaining parameters
                // StringBuffer is used because appendReplacement and appendTail take one on older
                // Java versions.
                StringBuffer sb = new StringBuffer();

                // find parameters, collect values, and append to StringBuffer
                while (matcher.find()) {
                    String rawVarName = matcher.group();
                    log.trace("doResolve() varName: " + rawVarName);
                    // The property evaluator takes precedence. The script evaluator is only
                    // consulted when it returns null.
                    String value = propertyEvaluator.doEvaluate(rawVarName);

                    if (value == null) {
                        // Call ScriptEvaluator
                        Object scriptresult = this.scriptEvaluator.
                                doEvaluate(rawVarName, null);
                        if (scriptresult != null) {
                            value = String.valueOf(scriptresult);
                        }
                    }

                    if (value == null) {
                        // An unresolved token is written back unchanged. The next pass then sees
                        // the same text, which stops the loop.
                        value = rawVarName;
                    }
                    // Values may contain "$" or "\". Without quoting, appendReplacement would read
                    // them as group references or escapes.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
                matcher.appendTail(sb);
                result = sb.toString();
            } catch (StackOverflowError t) {
                if (log.isDebugEnabled()) {
                    log.debug(t, t);
                }
                throw new RuntimeException("Stack overflow matching during "
                        + "parameter resolution");
            }
        }
        // Reached only through the pass cap. The returned result is the text from the last pass,
        // which may still hold tokens.
        if (history.size() >= MAX_TRIES) {
            log.warn("Resolving " + string + " hit the max attempts. "
                    + "Ended at " + result);
        }

        return result;
    }

    protected String[] doResolveMultiValue(String s, String separatorPattern) {
        List<String> values = new ArrayList<String>();
        values.add(s);

        for (int i = 0; i < values.size(); ++i) {
            String currentValue = values.get(i);

            String resolvedValue = doResolve(currentValue);

            // Only values changed by resolution are split. A literal "a\nb" with no tokens stays
            // one value, while "${list}" resolving to "a\nb" becomes "a" and "b".
            if (currentValue != null && !currentValue.equals(resolvedValue)) {
                List<String> currentValues = tokenize(resolvedValue,
                        separatorPattern);
                if (currentValues.size() > 1) {
                    // The split tokens are spliced in at the original position, so the order of
                    // values is kept.
                    values.remove(i);
                    values.addAll(i, currentValues);
                    i += currentValues.size();
                } else {
                    // A single value keeps its resolved text untrimmed. Trimming only applies when
                    // the value is split.
                    values.set(i, resolvedValue);
                }
            }
        }

        return values.toArray(new String[values.size()]);
    }

    protected List<String> tokenize(String s, String separatorPattern) {
        List<String> values = new ArrayList<String>();

        if (s != null) {
            // StringTokenizer treats separatorPattern as a set of single characters, not a regex.
            // "\r\n" splits on either character, and runs of delimiters never yield empty tokens.
            StringTokenizer tokenizer = new StringTokenizer(s, separatorPattern);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Whitespace-only tokens become null and are dropped below.
                token = StringUtils.trimToNull(token);

                if (token != null) {
                    values.add(token);
                }
            }
        }

        return values;
    }

    /*************************************************************************
     * Gets the secure property values for the agent, server, environment,
     * project, build life, workflow, request and step properties of the
     * current lookup context.
     *
     * @return non-blank Set of secure property values.
     ************************************************************************/
    protected Set<String> findSecurePropertyValues() {
        //Maps property names to their secure values. Later sources override
        //earlier ones: a non-secure property removes an earlier secure value.
        Map<String, String> name2SecureValue = new HashMap<String, String> ();
        // Sources are applied in a fixed order, and a later source wins for the same name. A later
        // non-secure property removes an earlier secure value, and a later secure one replaces it.
        BuildLife buildLife = BuildLifeLookup.getCurrent();

        // gather agent propValues
        Agent agent = AgentHelper.getCurrent();
        if (agent != null) {
            // As the first source, the agent only adds secure values, since there is nothing
            // earlier to remove.
            String[] editableProps = agent.getEditablePropertyArray();
            for (String propName : editableProps) {
                PropertyValue propValue = agent.getPropertyValue(propName);
                if (propValue != null && propValue.isSecure()) {
                    name2SecureValue.put(propName, propValue.getValue());
                }
            }
        }


        //Server settings. Replacing the values of the agent above.
        try {
            ServerSettings settings =
                    ServerSettingsFactory.getInstance().restore();
            for (Property prop : settings.getPropertyList()) {
                String pName = prop.getName();
                String pValue = prop.getValue();
                if (!prop.isSecure()) {
                    name2SecureValue.remove(pName);
                }
                else {
                    name2SecureValue.put(pName, pValue);
                }
            }
        }
        catch (PersistenceException e) {
            // On a persistence failure the server settings are skipped, and the later sources are
            // still applied.
            log.error("Error restoring ServerSettings", e);
        }


        //Current environment.
        //Replacing the values of the agent and server settings above.
        ServerGroup environment = EnvironmentLookup.getCurrent();
        if (environment != null) {
            String[] propertyNames = environment.getPropertyNames();
                for (String propertyName : propertyNames) {
                    PropertyValue propertyValue =
                        environment.getPropertyValue(propertyName);

                    if (!propertyValue.isSecure()) {
                        name2SecureValue.remove(propertyName);
                    }
                    else {
                        name2SecureValue.put(propertyName,
                            propertyValue.getValue());
                    }

                }
        }


        //Current project, including its "project" property groups.
        //Replacing the values of the agent, server settings and environment
        //above.
        Project project = ProjectLookup.getCurrent();
        if (project != null) {
            for (ProjectProperty prop : project.getPropertyList()) {
                String pName = prop.getName();
                String pValue = prop.getValue();
                if (!prop.isSecure()) {
                    name2SecureValue.remove(pName);
                }
                else {
                    name2SecureValue.put(pName, pValue);
                }
            }

            String type = "project";
            for (PropertyValueGroup pvg :
                    project.getPropertyValueGroupsWithType(type)) {
                for (Map.Entry<String, PropertyValue> prop :
                        pvg.getPropertyMap().entrySet()) {
                    // Group properties are keyed as "group/key", for example "db/pass". They
                    // override only entries with that full name, not a plain "pass".
                    String name = pvg.getName() + "/" + prop.getKey();
                    PropertyValue pValue = prop.getValue();
                    if (!pValue.isSecure()) {
                        name2SecureValue.remove(name);
                    }
                    else {
                        name2SecureValue.put(name, pValue.getValue());
                    }
                }
            }
        }


        // Project and environment properties.
        // Replacing values of other properties, such as those above, with
        // values from this environment/project property.
        if (project != null && environment != null) {
            try {
                ProjectEnvironmentProperty[] environmentProperties =
                    ProjectEnvironmentPropertyFactory.getInstance().
                    restoreAllForProjectAndServerGroup(project, environment);

                for (ProjectEnvironmentProperty property : environmentProperties) {
                    // The branches appear in the opposite order here, but the override rule is the
                    // same as elsewhere.
                    if (property.isSecureValue()) {
                        name2SecureValue.put(property.getName(), property.getValue());
                    }
                    else {
                        name2SecureValue.remove(property.getName());
                    }
                }
            }
            catch (PersistenceException e) {
                log.error("Error restoring properties for project "
                    + project.getName() + " environment "
                    + environment.getName(), e);
            }
        }




        // gather arguments to build request
        if (buildLife != null) {
            // Applies the request of the workflow that originated the build life. The current
            // request is applied separately below.
            BuildRequest request = buildLife.getOriginatingWorkflow().getRequest();
            String[] propNames = request.getPropertyNames();
            for (String pName : propNames) {
                PropertyValue propValue = request.getPropertyValue(pName);
                String pValue = propValue.getValue();
                if (!propValue.isSecure()) {
                    name2SecureValue.remove(pName);
                }
                else {
                    name2SecureValue.put(pName, pValue);
                }
            }
        }


        // gather property values from buildLife
        if (buildLife != null) {
            String[] propNames = buildLife.getPropertyNames();
            for (String pName : propNames) {
                PropertyValue propValue = buildLife.getPropertyValue(pName);
                String pValue = propValue.getValue();
                if (!propValue.isSecure()) {
                    name2SecureValue.remove(pName);
                }
                else {
                    name2SecureValue.put(pName, pValue);
                }
            }
        }


        // gather property values from workflow
        Workflow workflow = WorkflowLookup.getCurrent();

        if (workflow != null) {
            WorkflowProperty[] properties = workflow.getPropertyArray();
            for (WorkflowProperty prop : properties) {
                String pName = prop.getName();
                String pValue = prop.getValue();
                if (!prop.isSecure()) {
                    name2SecureValue.remove(pName);
                }
                else {
                    name2SecureValue.put(pName, pValue);
                }
            }
        }


        // gather input arguments to the current build request
        BuildRequest currentRequest = BuildRequestLookup.getCurrent();
        if (currentRequest != null) {
            String[] propNames = currentRequest.getPropertyNames();
            for (String pName : propNames) {
                PropertyValue propValue = currentRequest.getPropertyValue(pName);
                String pValue = propValue.getValue();
                if (!propValue.isSecure()) {
                    name2SecureValue.remove(pName);
                }
                else {
                    name2SecureValue.put(pName, pValue);
                }
            }
        }

        // Values defined in the step. This block comes last so that step
        // values override all of the properties above.
        StepExecutor executor = StepExecutor.getCurrent();
        // Each link from executor to step to trace may be absent. The step's overrides are applied
        // only when all of them exist.
        if (executor != null) {
            Step step = executor.getCurrentStep();
            if (step != null) {
                StepTrace trace = step.getStepTrace();
                if (trace != null) {
                    for (Map.Entry<String, PropertyValue> prop :
                        trace.getPropertyValueMap().entrySet()) {
                        String pName = prop.getKey();
                        String pValue = prop.getValue().getValue();
                        if (!prop.getValue().isSecure()) {
                            name2SecureValue.remove(pName);
                        }
                        else {
                            name2SecureValue.put(pName, pValue);
                        }
                    }
                }
            }
        }

        // Only values are returned, so two names sharing one secure value yield a single entry.
        // Comparison is case-sensitive.
        HashSet<String> values = new HashSet<String>(name2SecureValue.values());
        // Blank entries are dropped so that callers never match on null or on an empty string.
        values.remove(null); //drop null values
        values.remove(""); //drop empty values
        return values;
    }

}
