/*
 * Creates a Mercurial repository with two commits: Alice adds A, then Bob modifies A and adds B.
 * It then clones the repository with MercurialCloneRepositoryCommand, updates it back to the first
 * revision, and reads its change log with MercurialGetChangelogCommand. The tests are skipped
 * where hg is not installed.
 */
package com.torrotix.vcsdriver3.mercurial;

import static com.torrotix.vcsdriver3.VcsTestSupport.readChangeLog;
import static com.torrotix.vcsdriver3.VcsTestSupport.run;
import static com.torrotix.vcsdriver3.VcsTestSupport.write;
import static org.junit.Assert.assertEquals;

import com.torrotix.command.path.SimplePath;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsTestSupport;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MercurialCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PrintStream quiet = new PrintStream(VcsTestSupport.NULL);

    @Before
    public void requireHg() {
        Assume.assumeTrue(VcsTestSupport.isInstalled("hg"));
    }

    @Test
    public void clonesRepositoryAndReadsItsChangeLog() throws Exception {
        File origin = tmp.newFolder("origin");
        // null leaves the environment as inherited. Users are given per commit with -u.
        run(origin, null, "hg", "init");
        write(new File(origin, "src/A.java"), "class A {}");
        // -A adds the new files to the commit. The user is given as a name with an e-mail address.
        run(origin, null, "hg", "commit", "-A", "-u", "Alice <alice@example.com>", "-m", "add A");
        // Full node hash of the working directory's parent revision, which is the commit just
        // made.
        String first = run(origin, null, "hg", "log", "-r", ".", "--template", "{node}").trim();
        write(new File(origin, "src/A.java"), "class A { int x; }");
        write(new File(origin, "src/B.java"), "class B {}");
        // A two-line message. It is expected back as the two comment lines "change A" and "add B".
        run(origin, null, "hg", "commit", "-A", "-u", "Bob <bob@example.com>", "-m", "change A\nadd B");

        File ws = tmp.newFolder("ws");
        MercurialCloneRepositoryCommand clone = new MercurialCloneRepositoryCommand(Collections.<String>emptySet());
        clone.setStandardOut(quiet);
        clone.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        clone.setRepoUrl(origin.getAbsolutePath());
        clone.setRepositoryName("app");
        assertEquals(Boolean.TRUE, clone.execute());

        SimplePath repoPath = new SimplePath(new File(ws, "app").getAbsolutePath());
        MercurialUpdateCommand update = new MercurialUpdateCommand(Collections.<String>emptySet());
        update.setStandardOut(quiet);
        update.setWorkDir(repoPath);
        // Updating to the first revision removes B.java from the clone, as the next check shows.
        update.setRevision(first);
        update.execute();
        assertEquals(false, new File(ws, "app/src/B.java").exists());

        File changeLogFile = new File(tmp.getRoot(), "changelog/change-log.xml");
        MercurialGetChangelogCommand getChangelog = new MercurialGetChangelogCommand(Collections.<String>emptySet());
        getChangelog.setStandardOut(quiet);
        getChangelog.setWorkDir(repoPath);
        getChangelog.setStartDate(new Date(System.currentTimeMillis() - 3600 * 1000L));
        getChangelog.setEndDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
        getChangelog.setChangelogXmlFilePath(new SimplePath(changeLogFile.getAbsolutePath(), false));
        ChangeLogSummary summary = (ChangeLogSummary) getChangelog.execute();

        // Both commits are counted, even though the working copy now sits at the first one.
        assertEquals(2, summary.getChangeCount());
        ChangeLog changeLog = readChangeLog(changeLogFile);
        // Index 0 is Bob's commit, so this log lists change sets newest first.
        ChangeSet bobs = changeLog.getChangeSetArray()[0];
        assertEquals("Bob", bobs.getUser());
        assertEquals("default", bobs.getBranch());
        assertEquals(java.util.Arrays.asList("change A", "add B"), bobs.getCommentLineStringList());
        assertEquals(2, bobs.getChangeArray().length);
        // B.java, the added file, is expected first and A.java, modified, second.
        assertEquals("src/B.java", bobs.getChangeArray()[0].getPath());
        assertEquals("added", bobs.getChangeArray()[0].getType());
        assertEquals("modified", bobs.getChangeArray()[1].getType());
        // The older change set's id is the full node hash taken right after the first commit.
        assertEquals(first, changeLog.getChangeSetArray()[1].getId());
    }
}
