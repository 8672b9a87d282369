/*
 * Looks for the sandbox file from getSandboxFile; if it exists, only prints a notice. Otherwise
 * builds si createsandbox with the project path, an optional revision or devpath, --recurse and
 * the target directory, then prints the output.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Creates a sandbox of the project (of the branch's development path, or of the checkpoint the tag
 * names) in the work directory, unless one is there.
 *
 * The result is Boolean.TRUE when it created the sandbox, Boolean.FALSE when one existed.
 */
public class IntegrityCreateSandboxCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    private String projectDir;
    private String branch;
    private String tag;

    public IntegrityCreateSandboxCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File sandbox = getSandboxFile();
        Boolean result;
        if (sandbox.exists()) {
            println("Sandbox " + sandbox + " exists");
            result = Boolean.FALSE;
        }
        else {
            CommandLine commandLine = newSiCommandLine("createsandbox");
            // A relative projectFileName is prefixed with projectDir: "/srv/proj" and
            // "sub/project.pj" give "/srv/proj/sub/project.pj". A name starting with "/" or
            // holding ":", such as "c:/x/project.pj", is used as given.
            String project = projectDir != null && projectDir.length() > 0 && projectFileName != null
                && !projectFileName.startsWith("/") && !projectFileName.contains(":")
                ? projectDir + "/" + projectFileName : projectFileName;
            commandLine.addArgument("--project=" + project);
            // The tag takes precedence, so the branch is ignored whenever a tag is set.
            if (tag != null && tag.length() > 0) {
                commandLine.addArgument("--projectRevision=" + tag);
            }
            else if (branch != null && branch.length() > 0) {
                commandLine.addArgument("--devpath=" + branch);
            }
            commandLine.addArgument("--recurse");
            // The target is the sandbox file's parent, which is the work directory, or "." when
            // getSandboxFile has none.
            commandLine.addArgument(sandbox.getParentFile().getAbsolutePath());
            println(run(commandLine, sandbox.getParentFile(), null, true));
            result = Boolean.TRUE;
        }
        return result;
    }

    public void setProjectDir(String projectDir) {
        this.projectDir = projectDir;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
