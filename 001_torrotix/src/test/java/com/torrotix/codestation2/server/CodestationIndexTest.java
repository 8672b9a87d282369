/*
 * Integration test that starts a TestServer with code-station indexing on and the index service's
 * close delay set to 0. It creates two projects with two build lives each and publishes the same
 * file into every life. After a wait, it checks through the index service that a keyword search on
 * each project name finds one result carrying both stamps. It also opens the index directory
 * directly with Lucene and counts the documents of type csproject. tearDown destroys the server
 * whatever the outcome.
 */
package com.torrotix.codestation2.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.anthill3.services.csindex.ProjectResult;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Test;

/**
 * The code-station index of a server that keeps one (codestation.indexing): projects with several
 * build lives, each publishing files, through the remote client as the admin.
 */
public class CodestationIndexTest {

    /**
     * Held in a field so tearDown can destroy it even when the test fails before reaching the end.
     */
    private TestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // Null only when the constructor itself threw, leaving nothing to destroy.
            server.destroy();
        }
    }

    @Test
    public void indexKeepsOneDocumentAProjectWithTheStampsOfItsLives() throws Throwable {
        server = new TestServer(new HashMap<String, String>());
        // the searcher is opened anew for each search, so a search sees what was committed
        Files.write(new File(server.home, "conf/server/installed.properties").toPath(),
            ("\ncodestation.indexing=true\n"
                + "com.torrotix.anthill3.services.csindex.CodestationIndexService.closeDelay=0\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The properties file is appended to before start, with a leading newline so the first new
        // key does not join the file's last line.
        server.start();
        AnthillClient client = server.connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        try {
            // One directory holding a single a.txt is published into every build life.
            File published = new File(server.dir, "published");
            published.mkdirs();
            Files.write(new File(published, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
            String[] names = {"alphalib", "betalib"};
            for (String name : names) {
                ArtifactSet bin = new ArtifactSet();
                bin.setName("bin");
                CodestationProject project = CodestationRepositoryTest.newProject(name, bin);
                // Each project gets lives stamped 1.0 and 1.1, so four lives are created across
                // the two projects.
                for (String stamp : new String[] {"1.0", "1.1"}) {
                    CodestationBuildLife life = new CodestationBuildLife(
                        project, UserFactory.getInstance().restoreForName("admin"));
                    life.setStamp(stamp);
                    life.store();
                    // The life is committed before it is published, so the server-side publish
                    // call refers to a stored life.
                    uow.commit();
                    CodestationRepositoryTest.publish(client, life, bin, published);
                }
            }
            // The whole server log is the failure message, so a failing run shows the indexing
            // error.
            assertFalse(server.log(), server.log().contains("Error indexing"));

            // the server commits the index within 5 seconds of a change
            Thread.sleep(10000);
            for (String name : names) {
                List<ProjectResult> found = CodestationIndexService.getInstance().searchProjectsByKeyword(name);
                // Four lives were published, but each project name must match exactly one result,
                // holding both of its stamps.
                assertEquals(1, found.size());
                String[] stamps = found.get(0).getStamps();
                // The stamps are sorted first, so the comparison does not depend on the order the
                // index returns them in.
                Arrays.sort(stamps);
                assertEquals(Arrays.asList("1.0", "1.1"), Arrays.asList(stamps));
            }
            // The true argument opens the index read-only, directly on the server's
            // var/codestation_index directory.
            IndexSearcher index = new IndexSearcher(
                FSDirectory.open(new File(server.home, "var/codestation_index")), true);
            try {
                // The limit of 10 only caps the documents returned; totalHits counts every match,
                // which must equal the two project names.
                assertEquals(names.length,
                    index.search(new TermQuery(new Term("docType", "csproject")), 10).totalHits);
            }
            finally {
                index.close();
            }
        }
        finally {
            uow.close();
            client.disconnect();
        }
    }
}
