/*
 * Creates a Git repository with two commits by different authors. It then clones it with
 * GitCloneRepositoryCommand, asks GitGetRevisionCommand for the revision at a date, and runs
 * GitGetChangelogCommand with a file exclusion, parsing the XML log that command writes. The tests
 * are skipped where git is not installed. The shared env map sets author and committer identity
 * for each commit.
 */
package com.torrotix.vcsdriver3.git;

import static com.torrotix.vcsdriver3.VcsTestSupport.readChangeLog;
import static com.torrotix.vcsdriver3.VcsTestSupport.run;
import static com.torrotix.vcsdriver3.VcsTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.command.path.SimplePath;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsTestSupport;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every commit call. Each commit overwrites the four identity variables, so the
     * author in force is the latest one put.
     */
    private final Map<String, String> env = new HashMap<String, String>();

    @Before
    public void requireGit() {
        Assume.assumeTrue(VcsTestSupport.isInstalled("git"));
    }

    /**
     * The commit message is also written as the file's content, so each commit has a change.
     */
    private void commit(File repo, String user, String file, String message) throws Exception {
        env.put("GIT_AUTHOR_NAME", user);
        env.put("GIT_AUTHOR_EMAIL", user + "@example.com");
        env.put("GIT_COMMITTER_NAME", user);
        env.put("GIT_COMMITTER_EMAIL", user + "@example.com");
        write(new File(repo, file), message);
        run(repo, env, "git", "add", file);
        run(repo, env, "git", "commit", "-q", "-m", message);
    }

    @Test
    public void clonesRepositoryAndReadsItsChangeLog() throws Exception {
        File origin = tmp.newFolder("origin");
        run(origin, env, "git", "init", "-q");
        commit(origin, "alice", "src/A.java", "first change");
        // A multi-line message. Bob's only file is a .txt, which matters for the exclusion below.
        commit(origin, "bob", "doc/notes.txt", "second change\n\nwith details");
        // Full hash of the newest commit, used as the expected revision.
        String head = run(origin, env, "git", "rev-parse", "HEAD").trim();

        File ws = tmp.newFolder("ws");
        GitCloneRepositoryCommand clone = new GitCloneRepositoryCommand(Collections.<String>emptySet());
        clone.setStandardOut(new java.io.PrintStream(VcsTestSupport.NULL));
        clone.setRepoUrl(origin.getAbsolutePath());
        clone.setRepositoryName("app");
        clone.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        assertEquals(Boolean.TRUE, clone.execute());
        // A second clone into the same name is expected to return FALSE, since the repository is
        // already there.
        assertEquals(Boolean.FALSE, clone.execute());

        SimplePath repoPath = new SimplePath(new File(ws, "app").getAbsolutePath());
        // An end date a day ahead includes both commits.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        GitGetRevisionCommand getRevision = new GitGetRevisionCommand(Collections.<String>emptySet());
        getRevision.setStandardOut(new java.io.PrintStream(VcsTestSupport.NULL));
        getRevision.setEndDate(tomorrow);
        getRevision.setWorkDir(repoPath);
        // The revision at that end date is the tip, so it equals head.
        assertEquals(head, getRevision.execute());

        File changeLogFile = new File(tmp.getRoot(), "changelog/change-log.xml");
        GitGetChangelogCommand getChangelog = new GitGetChangelogCommand(Collections.<String>emptySet());
        getChangelog.setStandardOut(new java.io.PrintStream(VcsTestSupport.NULL));
        getChangelog.setWorkDir(repoPath);
        getChangelog.setStartDate(new Date(System.currentTimeMillis() - 3600 * 1000L));
        getChangelog.setEndDate(tomorrow);
        getChangelog.setChangelogXmlFilePath(new SimplePath(changeLogFile.getAbsolutePath(), false));
        // "*.txt" matches doc/notes.txt, bob's only change, so bob's change set is left out of
        // both the count and the user map.
        getChangelog.setFileExcludeArray(new String[] {"*.txt"});
        ChangeLogSummary summary = (ChangeLogSummary) getChangelog.execute();

        // bob's only change is to an excluded file, so only alice's change set is left
        assertEquals(1, summary.getChangeCount());
        // Only alice appears among the users.
        assertEquals(Collections.singleton("alice"), summary.getUser2DateMap().keySet());
        ChangeLog changeLog = readChangeLog(changeLogFile);
        ChangeSet changeSet = changeLog.getChangeSetArray()[0];
        assertEquals("alice", changeSet.getUser());
        assertEquals("first change", changeSet.getComment());
        assertEquals("src/A.java", changeSet.getChangeArray()[0].getPath());
        // A.java is new in alice's commit, so its change type is "added".
        assertEquals("added", changeSet.getChangeArray()[0].getType());
        // The change set id is the full 40-character hexadecimal commit hash.
        assertTrue(changeSet.getId().matches("[0-9a-f]{40}"));
    }
}
