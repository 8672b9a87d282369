/*
 * Wraps a plain SecurityManager in the server's manager and calls checkExit twice. A direct call
 * from the test must return without throwing. The same call made from a BeanShell script run
 * through BSF must be refused with the manager's message.
 */
package com.torrotix.anthill3.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bsh.util.BeanShellBSFEngine;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.junit.Test;

/**
 * The server's security manager around the one that the JVM was started with: an exit is refused
 * only to scripts.
 */
public class AnthillServerSecurityManagerTest {

    @Test
    @SuppressWarnings("removal")
    public void onlyAScriptIsRefusedAnExitUnderAWrappedManager() throws Exception {
        AnthillServerSecurityManager manager = new AnthillServerSecurityManager(new SecurityManager());
        // This call comes from test code, not from a script, so it must pass.
        manager.checkExit(0);

        // Registers BeanShell with BSF under the name used in eval, before a BSFManager is
        // created.
        BSFManager.registerScriptingEngine("beanshell", BeanShellBSFEngine.class.getName(), null);
        BSFManager bsf = new BSFManager();
        bsf.declareBean("manager", manager, AnthillServerSecurityManager.class);
        try {
            // The arguments are the engine name, a source name, line and column 0, and the script
            // text calling the declared bean.
            bsf.eval("beanshell", "exit", 0, 0, "manager.checkExit(0);");
            fail("a script was let exit");
        }
        catch (BSFException e) {
            // The refusal arrives wrapped in a BSFException, so its text is searched for the
            // manager's message.
            assertTrue(e.toString(), e.toString().contains("Not allowed to call System.exit in a script."));
        }
    }
}
