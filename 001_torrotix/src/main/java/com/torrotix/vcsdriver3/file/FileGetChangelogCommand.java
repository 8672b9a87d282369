package com.torrotix.vcsdriver3.file;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Reads the changes of a plain directory tree: each file modified within the date range is a change
 * set of its own, dated by its modification time and made by the file's owner. Writes them to the
 * change log file and returns the summary. The tree is the root path when one is set, else the
 * work directory.
 */
public class FileGetChangelogCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    private String rootPath;

    public FileGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File root = rootPath != null && rootPath.length() > 0 ? new File(rootPath) : getWorkDirFile();
        if (root == null || !root.isDirectory()) {
            throw new CommandException("No directory to read the changes of: " + root);
        }
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        for (File file : FileUtils.listFiles(root, null, true)) {
            Date date = new Date(file.lastModified());
            if ((getStartDate() != null && !date.after(getStartDate())) || (getEndDate() != null && date.after(getEndDate()))) {
                continue;
            }
            String path = root.toURI().relativize(file.toURI()).getPath();
            ChangeSet changeSet = new ChangeSet();
            changeSet.setDate(date);
            changeSet.setUser(getOwner(file));
            changeSet.setModule(root.getPath());
            changeSet.addChange(new Change(path, "modified", null));
            changeSets.add(changeSet);
        }
        Collections.sort(changeSets);
        ChangeLog changeLog = new ChangeLog();
        for (ChangeSet changeSet : changeSets) {
            changeLog.addChangeSet(changeSet);
        }
        return writeChangeLog(changeLog);
    }

    /**
     * The files are read where the command runs; there is no tool to start.
     */
    @Override
    protected String getDefaultExecutable() {
        return "true";
    }

    private static String getOwner(File file) {
        String result = null;
        try {
            result = java.nio.file.Files.getOwner(file.toPath()).getName();
        }
        catch (IOException e) {
            // the file system keeps no owners
        }
        catch (UnsupportedOperationException e) {
            // the file system keeps no owners
        }
        return result;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
