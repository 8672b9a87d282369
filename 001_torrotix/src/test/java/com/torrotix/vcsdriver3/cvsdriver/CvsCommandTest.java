/*
 * Builds a real CVS repository with the cvs command: init, an import of src/A.java and README, a
 * checkout, and a commit changing both files. It then runs CvsCheckoutCommand and
 * CvsGetChangelogCommand against that repository and parses the XML change log the second command
 * writes. The tests are skipped where cvs is not installed. Command output goes to a stream that
 * discards it.
 */
package com.torrotix.vcsdriver3.cvsdriver;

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
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvsCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PrintStream quiet = new PrintStream(VcsTestSupport.NULL);

    @Before
    public void requireCvs() {
        Assume.assumeTrue(VcsTestSupport.isInstalled("cvs"));
    }

    @Test
    public void checksOutModuleAndReadsItsChangeLog() throws Exception {
        File root = tmp.newFolder("cvsroot");
        // An empty map, so the tool runs with the inherited environment unchanged.
        Map<String, String> env = new HashMap<String, String>();
        run(tmp.getRoot(), env, "cvs", "-d", root.getAbsolutePath(), "init");
        File source = tmp.newFolder("source");
        write(new File(source, "src/A.java"), "class A {}");
        write(new File(source, "README"), "readme");
        // The import gives each file revision 1.1 under module app; "vendor" and "start" are the
        // vendor and release tags the import needs.
        run(source, env, "cvs", "-d", root.getAbsolutePath(), "import", "-m", "initial", "app", "vendor", "start");
        File setup = tmp.newFolder("setup");
        run(setup, env, "cvs", "-d", root.getAbsolutePath(), "checkout", "app");
        File wc = new File(setup, "app");
        write(new File(wc, "src/A.java"), "class A { int x; }");
        write(new File(wc, "README"), "readme 2");
        // Commits from inside the working copy, so both files become revision 1.2.
        run(wc, env, "cvs", "commit", "-m", "change A and README", ".");

        File ws = tmp.newFolder("ws");
        CvsCheckoutCommand checkout = new CvsCheckoutCommand(Collections.<String>emptySet());
        checkout.setStandardOut(quiet);
        checkout.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        checkout.setCvsRoot(root.getAbsolutePath());
        checkout.setModule("app");
        checkout.setPruneEmptyDirectories(true);
        checkout.execute();
        assertTrue(new File(ws, "app/src/A.java").isFile());

        File changeLogFile = new File(tmp.getRoot(), "changelog/change-log.xml");
        CvsGetChangelogCommand getChangelog = new CvsGetChangelogCommand(Collections.<String>emptySet());
        getChangelog.setStandardOut(quiet);
        getChangelog.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        getChangelog.setCvsRoot(root.getAbsolutePath());
        getChangelog.setModule("app");
        // A window from an hour ago to an hour ahead covers both the import and the commit.
        getChangelog.setStartDate(new Date(System.currentTimeMillis() - 3600 * 1000L));
        getChangelog.setEndDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
        getChangelog.setChangelogXmlFilePath(new SimplePath(changeLogFile.getAbsolutePath(), false));
        // README is excluded. The comment below explains that its change sets still count.
        getChangelog.setFileExcludeArray(new String[] {"README"});
        ChangeLogSummary summary = (ChangeLogSummary) getChangelog.execute();

        // the import and the commit; README's revisions are excluded, not their change sets
        assertEquals(2, summary.getChangeCount());
        ChangeLog changeLog = readChangeLog(changeLogFile);
        // Index 1 is the commit, so the change sets are expected oldest first, with the import at
        // index 0.
        ChangeSet commit = changeLog.getChangeSetArray()[1];
        assertEquals("change A and README", commit.getComment());
        assertTrue(commit.getUser().length() > 0);
        // The import and the commit were made by the same local user.
        assertEquals(changeLog.getChangeSetArray()[0].getUser(), commit.getUser());
        // README's revision is dropped, leaving only A.java. Its path is prefixed with the module
        // name, and its revision 1.2 follows the imported 1.1.
        assertEquals(1, commit.getChangeArray().length);
        assertEquals("app/src/A.java", commit.getChangeArray()[0].getPath());
        assertEquals("modified", commit.getChangeArray()[0].getType());
        assertEquals("1.2", commit.getChangeArray()[0].getRevNum());
    }
}
