/*
 * Pickle updater that computes the next value by running a BSF script. The current value is bound
 * as the bean "input", and the script's result is cast to a String.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.pickle.PickleUpdateException;
import com.torrotix.anthill3.domain.pickle.PickleUpdater;
import com.torrotix.scripting.ScriptException;
import com.torrotix.scripting.ScriptMetaData;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

public class ScriptedPickleUpdater
extends PickleUpdater {
    private static final long serialVersionUID = 8364484310998250312L;

    /**
     * The setter below does not call setDirty.
     */
    private ScriptMetaData script = null;

    public void setScriptMetaData(ScriptMetaData inScript) {
        script = inScript;
    }
    
    public ScriptMetaData getScriptMetaData() {
        return script;
    }

    /**
     * calcUpdatedValue
     * 
     * @param inInput
     * @return
     * @throws PickleUpdateException 
     */
    public String calcUpdatedValue(String inInput)
    throws PickleUpdateException {
        String result = null;
        
        BSFManager mgr = new BSFManager();
        try {
            // When the metadata gives no language name, an empty string is passed to eval as the
            // language.
            String lang = ""; 
            if (script.getLanguageName() != null) {
                lang = script.getLanguageName();
            }
            
            // inInput must not be null, since calling getClass on null throws a
            // NullPointerException that is not caught. The script must also be set before this
            // call.
            mgr.declareBean("input", inInput, inInput.getClass());
            // A non-String result throws a ClassCastException that is not caught here.
            result = (String) mgr.eval(lang, script.getScriptPath(), 0, 0, script.getScriptContent());
        }
        catch (BSFException e) {
            // BSF failures and ScriptException from reading the metadata are both wrapped in
            // PickleUpdateException.
            throw new PickleUpdateException(e);
        } catch (ScriptException e) {
            throw new PickleUpdateException(e);
        }
        
        return result;
    }
}
