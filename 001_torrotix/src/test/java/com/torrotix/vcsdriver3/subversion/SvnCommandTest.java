/*
 * Builds a throwaway local Subversion repository with the svn and svnadmin tools and then drives
 * the populate, info and changelog commands against it, checking what each returns. Each test
 * first creates the repository and its commits through shell runs, and only then creates and runs
 * the commands under test. The temporary folder rule gives each test its own repo, setup and
 * workspace folders.
 */
package com.torrotix.vcsdriver3.subversion;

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
import java.util.Properties;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SvnCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All command output goes to this stream over VcsTestSupport.NULL; every command below
     * receives it through setStandardOut.
     */
    private final PrintStream quiet = new PrintStream(VcsTestSupport.NULL);

    @Before
    public void requireSvn() {
        // Assume turns a missing tool into a skipped test rather than a failure, and it runs
        // before each test.
        Assume.assumeTrue(VcsTestSupport.isInstalled("svn") && VcsTestSupport.isInstalled("svnadmin"));
    }

    @Test
    public void checksOutModuleAndReadsItsChangeLog() throws Exception {
        File repo = tmp.newFolder("repo");
        // svnadmin create makes an empty repository, so the first commit made below becomes
        // revision 1.
        run(tmp.getRoot(), null, "svnadmin", "create", repo.getAbsolutePath());
        String rootUrl = repo.toURI().toString().replaceFirst("^file:/+", "file:///").replaceFirst("/$", "");
        String trunkUrl = rootUrl + "/trunk";
        File setup = tmp.newFolder("setup");
        // svn mkdir commits straight to the URL as revision 1. No --username is given, so the
        // commit is recorded under the local user.
        run(setup, null, "svn", "mkdir", "-q", "-m", "create trunk", trunkUrl);
        run(setup, null, "svn", "checkout", "-q", trunkUrl, "wc");
        File wc = new File(setup, "wc");
        write(new File(wc, "src/A.java"), "class A {}");
        run(wc, null, "svn", "add", "-q", "src");
        // Revision 2, by alice, adds both src and src/A.java in one commit; the changelog
        // assertions rely on those two paths.
        run(wc, null, "svn", "commit", "-q", "--username", "alice", "-m", "add A", ".");
        write(new File(wc, "src/A.java"), "class A { int x; }");
        // Revision 3, by bob, changes the file and has a two-line message.
        run(wc, null, "svn", "commit", "-q", "--username", "bob", "-m", "change A\nsecond line", ".");

        // A date one day ahead, so a checkout at that date includes bob's change, as the content
        // assertion below shows.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        File ws = tmp.newFolder("ws");
        SvnPopulateWorkspaceCommand populate = new SvnPopulateWorkspaceCommand(Collections.<String>emptySet());
        populate.setStandardOut(quiet);
        populate.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        populate.setUrl(trunkUrl);
        populate.setDate(tomorrow);
        populate.setWorkspace(new File("."));
        populate.execute();
        assertEquals("class A { int x; }", new String(java.nio.file.Files.readAllBytes(new File(ws, "src/A.java").toPath()), "UTF-8"));

        SvnGetInfoCommand info = new SvnGetInfoCommand(Collections.<String>emptySet());
        info.setStandardOut(quiet);
        info.setUrl(trunkUrl);
        Properties props = (Properties) info.execute();
        // Revision 3 is the last of the three commits made above.
        assertEquals("3", props.getProperty("Revision"));
        assertEquals(rootUrl, props.getProperty("Repository Root"));

        File changeLogFile = new File(tmp.getRoot(), "changelog/change-log.xml");
        SvnGetChangelogCommand getChangelog = new SvnGetChangelogCommand(Collections.<String>emptySet());
        getChangelog.setStandardOut(quiet);
        getChangelog.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        getChangelog.setUrl(trunkUrl);
        getChangelog.setModuleUrl("trunk");
        // The window runs from an hour back to tomorrow, so it spans all three commits of this
        // test.
        getChangelog.setStartDate(new Date(System.currentTimeMillis() - 3600 * 1000L));
        getChangelog.setEndDate(tomorrow);
        getChangelog.setChangelogXmlFilePath(new SimplePath(changeLogFile.getAbsolutePath(), false));
        // Excluding bob must drop revision 3 from the XML; the loop below checks that no change
        // set has user bob.
        getChangelog.setUserExcludeArray(new String[] {"bob"});
        ChangeLogSummary summary = (ChangeLogSummary) getChangelog.execute();

        // bob is excluded; the trunk creation (revision 1) was made by the local user
        ChangeLog changeLog = readChangeLog(changeLogFile);
        // The count in the summary must match the number of change sets actually written to the
        // file.
        assertEquals(summary.getChangeCount(), changeLog.getChangeSetArray().length);
        ChangeSet alices = null;
        for (ChangeSet changeSet : changeLog.getChangeSetArray()) {
            assertTrue(!"bob".equals(changeSet.getUser()));
            if ("alice".equals(changeSet.getUser())) {
                alices = changeSet;
            }
        }
        // Revision 2, because creating trunk took revision 1.
        assertEquals("2", alices.getId());
        assertEquals("add A", alices.getComment());
        assertEquals("trunk", alices.getModule());
        // The two changes are the added src folder and src/A.java; only the first's path and the
        // second's type are checked.
        assertEquals(2, alices.getChangeArray().length);
        assertEquals("/trunk/src", alices.getChangeArray()[0].getPath());
        assertEquals("added", alices.getChangeArray()[1].getType());
    }

    @Test
    public void checksOutLabelBelowTheTagsUrl() throws Exception {
        File repo = tmp.newFolder("repo");
        run(tmp.getRoot(), null, "svnadmin", "create", repo.getAbsolutePath());
        String rootUrl = repo.toURI().toString().replaceFirst("^file:/+", "file:///").replaceFirst("/$", "");
        File setup = tmp.newFolder("setup");
        // A single mkdir commit creates both trunk and tags as revision 1.
        run(setup, null, "svn", "mkdir", "-q", "-m", "create", rootUrl + "/trunk", rootUrl + "/tags");
        run(setup, null, "svn", "checkout", "-q", rootUrl + "/trunk", "wc");
        File wc = new File(setup, "wc");
        write(new File(wc, "A.java"), "class A {}");
        run(wc, null, "svn", "add", "-q", "A.java");
        run(wc, null, "svn", "commit", "-q", "-m", "add A", ".");
        // A server-side copy of trunk makes the REL1 label that the workspace is populated from
        // below.
        run(setup, null, "svn", "copy", "-q", "-m", "label", rootUrl + "/trunk", rootUrl + "/tags/REL1");

        File ws = tmp.newFolder("ws");
        SvnPopulateWorkspaceCommand populate = new SvnPopulateWorkspaceCommand(Collections.<String>emptySet());
        populate.setStandardOut(quiet);
        populate.setWorkDir(new SimplePath(ws.getAbsolutePath()));
        populate.setUrl(rootUrl + "/trunk");
        // With a tags URL and a label set, the URL assertion below shows the checkout comes from
        // tags/REL1, not from the trunk URL.
        populate.setTagsUrl(rootUrl + "/tags");
        populate.setLabel("REL1");
        populate.setWorkspace(new File("."));
        populate.execute();
        SvnGetInfoCommand info = new SvnGetInfoCommand(Collections.<String>emptySet());
        info.setStandardOut(quiet);
        // Asking about the workspace folder itself reports the URL the working copy was checked
        // out from.
        info.setUrl(ws.getAbsolutePath());
        assertEquals(rootUrl + "/tags/REL1", ((Properties) info.execute()).getProperty("URL"));
    }
}
