/*
 * Runs script text in a given language through ScriptEvaluator. It first echoes the language and
 * the script to the command output, then exposes that output stream to the script under the name
 * commandOutput. abort may be called from another thread: it sets a volatile flag, interrupts the
 * running thread and terminates the scripting manager. For this reason, execute records its thread
 * and its manager handle under the same lock before evaluation begins. Any failure that follows an
 * abort is reported as an abort instead of as the underlying error.
 */
package com.torrotix.anthill3.command.script;

import com.torrotix.anthill3.runtime.scripting.BSFManagerHandle;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EvaluateScriptCommand extends Command {
    /** Serial version UID */
    private static final long serialVersionUID = -984400653792173649L;
 
    // for abort
    private Thread thread = null;
    private BSFManagerHandle bsfHandle = null;
    private volatile boolean aborted = false;
    
    private final String script;
    private final String language;
    
    /**
     * Constructor
     * 
     * @param secureParams Values that should not be logged.
     * @param script The script text to evaluate.
     * @param language The language the script is written in.
     */
    public EvaluateScriptCommand(Set<String> secureParams, String script, String language) {
        super(secureParams);
        this.script = script;
        this.language = language;
    }
    
    /**
     * Abort this command.
     */
    public synchronized void abort() {
        // The flag is set first so that an execute that has not yet reached its synchronized block
        // refuses to start.
        aborted = true;
        
        if (thread != null) {
            thread.interrupt();
        }
        
        if (bsfHandle != null && bsfHandle.getManager() != null) {
            bsfHandle.getManager().terminate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute() throws CommandException {
        println("Language: " + language);
        println("Script:");
        println("-------------------------------------------------------------");
        println(script);
        println("-------------------------------------------------------------");
        println("Output:");
        
        try {
            Map<String, Object> binding = new HashMap<String, Object>();
            binding.put("commandOutput", getStandardOut());
            // Uses the same lock as abort, so an abort either comes before this check and stops
            // the run, or it sees the thread and handle set here.
            synchronized (this) {
                if (aborted) {
                    throw new CommandException("Script was aborted");
                }
                thread = Thread.currentThread();
                
                bsfHandle = new BSFManagerHandle();
            }
            return ScriptEvaluator.evaluate(script, language, binding, null, bsfHandle);
        }
        catch (Exception e) {
            // An exception caused by the interrupt or by manager termination is reported as an
            // abort.
            if (aborted) {
                throw new CommandException("Script was aborted");
            }
            else {
                throw new CommandException(e);
            }
        }
        finally {
            synchronized (this) {
                thread = null;
                if (aborted) {
                    // Clears any interrupt flag that abort left on this thread, so it does not
                    // carry over to later work on the same thread.
                    Thread.interrupted();
                }
            }
        }
    }
}
