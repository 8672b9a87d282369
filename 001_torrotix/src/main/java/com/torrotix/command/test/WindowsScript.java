package com.torrotix.command.test;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A Windows Script Host script shipped as a resource beside the command that runs it. The test
 * tools driven this way (Quality Center, QuickTest Pro) are reached through their COM interfaces,
 * so the script runs with cscript on the Windows machine of the command.
 */
public final class WindowsScript {

    private final File file;

    /**
     * Copies the resource of the owner's package to a temporary file.
     */
    public WindowsScript(Class<?> owner, String resource) throws CommandException {
        InputStream in = owner.getResourceAsStream(resource);
        if (in == null) {
            throw new CommandException("Script " + resource + " not found");
        }
        try {
            int dot = resource.lastIndexOf('.');
            file = File.createTempFile("ah3-", dot >= 0 ? resource.substring(dot) : ".js");
            OutputStream out = new FileOutputStream(file);
            try {
                IOUtils.copy(in, out);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            throw new CommandException("Unable to write script " + resource + ": " + e.getMessage(), e);
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @return a command line running the script with cscript; arguments are added after it
     */
    public CommandLine newCommandLine() {
        CommandLine result = new CommandLine("cscript");
        result.addArgument("//NoLogo");
        result.addArgument(file.getAbsolutePath());
        return result;
    }

    /**
     * Deletes the temporary script file.
     */
    public void delete() {
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }
}
