/*
 * Expands stamp templates. A regex finds the ${+property:name} tokens, which have one or more plus
 * signs, and the ${stampContext:name} tokens. The property tokens are incremented in one
 * pessimistic update on the current workflow case, and each token is then replaced by the new
 * value or by a value from a context map that an optional script fills. New values are also copied
 * to matching properties already set on the current build request, and the final text goes through
 * ParameterResolver. doResolve is synchronized on the single shared instance, so resolutions run
 * one at a time.
 */
package com.torrotix.anthill3.step.stamp;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.PessimisticPropertyUpdateDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class StampResolver {
    private static final Logger log = Logger.getLogger(StampResolver.class.getName());
    
    private static StampResolver instance = new StampResolver();
    
    /**
     * For ${++property:build.num}, group 1 is "++property", group 2 is "++" (increment by 2) and
     * group 3 is "build.num". A name may contain a backslash-escaped "}", which stays in the name
     * together with its backslash.
     */
    private static final Pattern tokenPattern = 
        Pattern.compile("[$][{](([+]+)property|stamp[cC]ontext):((?:(?:\\\\[}])|[^}])*)[}]", 
                Pattern.DOTALL | Pattern.MULTILINE);
    
    public static StampResolver getInstance() {
        return instance;
    }
    
    public static String resolve(String string) {
        return resolve(string, null, null);
    }
    
    public static String resolve(String string, String contextLanguage, String contextScript) {
        return getInstance().doResolve(string, contextLanguage, contextScript);
    }
    
    protected synchronized String doResolve(String string, String contextLanguage, String contextScript) {
        Map<String, Object> stampContext = new HashMap<String, Object>();
        
        // The script sees the empty map under the name "stampContext" and fills it before any
        // token is checked.
        if (contextScript != null) {
            Map<String, Object> binding = new HashMap<String, Object>();
            binding.put("stampContext", stampContext);
            
            ScriptEvaluator.evaluate(contextScript, contextLanguage, binding);
        }
        
        Matcher matcher = tokenPattern.matcher(string);
        HashMap<String, Integer> prop2Increment = new HashMap<String, Integer>();
        while(matcher.find()) {
            String type = matcher.group(1);
            String propName = matcher.group(3);
            // Matches both "stampContext" and "stampcontext". A missing context key throws here,
            // before the update below, so no property is incremented on that failure.
            if (type.equalsIgnoreCase("stampContext")) {
                if (!stampContext.containsKey(propName)) {
                    throw new IllegalStateException(
                            "Context is missing referenced property " + propName);
                }
                continue;
            }
            
            int incrementBy = matcher.group(2).length();
            // When a property appears more than once, the last token's plus count wins and the
            // property is incremented once.
            prop2Increment.put(propName, incrementBy);
        }
        
        Map<String, String> prop2Value;
        try {
            // The delegate returns the new value for each property named in the map; a
            // PersistenceException becomes an unchecked PersistenceRuntimeException.
            prop2Value = (HashMap<String, String>) UnitOfWork.getCurrent().executeDelegate(
                new PessimisticPropertyUpdateDelegate(
                    WorkflowLookup.getCurrentCase(), prop2Increment));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        BuildRequest request = BuildRequestLookup.getCurrent();
        if (request != null) {
            Set<Map.Entry<String, String>> entrySet = prop2Value.entrySet();
            Iterator<Map.Entry<String, String>> entryIt = entrySet.iterator();
            while (entryIt.hasNext()) {
                Map.Entry<String, String> entry = entryIt.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Only properties that already have a value on the build request are updated, and
                // null new values are skipped.
                if (request.getPropertyValue(key.toString()) != null) {
                    if (value != null) {
                        request.setPropertyValue(key.toString(), value.toString(), false);
                    }
                }
            }
        }
        
        // The second pass walks the same tokens again, this time to replace them.
        matcher.reset();
        StringBuffer sb = new StringBuffer();
        while(matcher.find()) {
            String type = matcher.group(1);
            String propName = matcher.group(3);
            if (type.equalsIgnoreCase("stampContext")) {
                // A context value that is null is written as the text "null".
                matcher.appendReplacement(
                        sb, 
                        escapeReplacement(String.valueOf(stampContext.get(propName))));
                continue;
            }
            
            matcher.appendReplacement(
                    sb, 
                    escapeReplacement(prop2Value.get(propName)));
        }
        matcher.appendTail(sb);
        
        return ParameterResolver.resolve(sb.toString());
    }
    
    /**
     * Escapes backslashes and dollar signs so that appendReplacement inserts the value literally;
     * for example "a$1" becomes "a\$1". Input without either character is returned as is.
     */
    protected String escapeReplacement(String s) {
        if (s.indexOf('\\') == -1 && 
                s.indexOf('$') == -1) 
        {
            return s;
        }
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append('\\');
                sb.append('\\');
            } 
            else if (c == '$') {
                sb.append('\\');
                sb.append('$');
            }
            else {
                sb.append(c);
            }
        }
        
        return sb.toString();
    }
}
