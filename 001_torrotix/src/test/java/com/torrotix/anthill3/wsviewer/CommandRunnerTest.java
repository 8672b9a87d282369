/*
 * Checks that when the workspace viewer's command runner fails before a command is sent, the
 * failure is kept and handed out as the start error. The test builds a plugin script command, runs
 * the runner on the test thread and then asks for the start error. A fresh database exists for the
 * class. A var service is registered if the registry has none, since the logs directory is set
 * through it.
 */
package com.torrotix.anthill3.wsviewer;

import static org.junit.Assert.assertNotNull;

import com.torrotix.anthill3.command.plugin.RunPluginScriptCommandBuilder;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;
import com.torrotix.command.Command;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarService;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start error a caller of the workspace viewer's command runner is given.
 */
public class CommandRunnerTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    /**
     * The 30 second timeout turns a runner that never returns into a failure instead of a hung
     * build.
     */
    @Test(timeout = 30000)
    public void failureBeforeTheCommandIsSentIsTheStartError() throws Exception {
        VarService varService = VarService.getInstance();
        // A new var service is made and added to the registry only when getInstance finds none.
        if (varService == null) {
            varService = new VarService(null);
            ServiceRegistry.getInstance().addService(varService);
        }
        // The logs directory points at java.io.tmpdir so anything written there lands in the
        // temporary directory.
        varService.setVarValue("anthill3/logs.dir", System.getProperty("java.io.tmpdir"));

        // The command is built and run inside a unit of work for the system user, which is closed
        // whatever happens.
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            // No agent external URL is set, so no log URL can be built for the command.
            Command command =
                new RunPluginScriptCommandBuilder().buildCommand(Collections.<String>emptySet());
            CommandRunner runner =
                new CommandRunner(null, command, new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                    }
                });
            // run is called directly, so it finishes on this thread before getStartError is asked.
            runner.run();
            assertNotNull(runner.getStartError(1000L));
        }
        finally {
            uow.close();
        }
    }
}
