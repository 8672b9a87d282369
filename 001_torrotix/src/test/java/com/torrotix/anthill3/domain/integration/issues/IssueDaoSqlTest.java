/*
 * Runs one issue tracker and one issue through four units of work opened from an admin client on
 * the shared test server: both are created, then changed and committed twice in one unit of work,
 * then the issue gets a new status after a lookup by the tracker's latest name, and a last read
 * must see that status. Each lookup works only if the commits before it were stored.
 */
package com.torrotix.anthill3.domain.integration.issues;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * As admin through the remote client: an issue and its tracker saved again and again, as a bug
 * report step does on each build.
 */
public class IssueDaoSqlTest {

    private AnthillClient client;

    @After
    public void disconnect() throws Exception {
        // The test never closes its last unit of work, and a failed assertion can leave an earlier
        // one open, so any current one is closed before the client disconnects.
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().close();
        }
        client.disconnect();
    }

    @Test
    public void issueAndTrackerSaveAgainAfterAnUpdate() throws Exception {
        client = TestServer.shared().connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        IssueTracker tracker = new IssueTracker();
        tracker.setName("saved-tracker");
        tracker.store();
        Issue issue = new Issue();
        issue.setIssueTracker(tracker);
        issue.setIssueId("BUG-1");
        issue.setLastDate(new Date());
        issue.store();
        uow.commitAndClose();

        // saved twice in one unit of work, then once more in a new one
        uow = client.createUnitOfWork();
        tracker = IssueTrackerFactory.getInstance().restoreForName("saved-tracker");
        issue = IssueFactory.getInstance().restoreForIssueTrackerAndIssueId(tracker, "BUG-1");
        tracker.setName("saved-tracker-2");
        issue.setStatus("open");
        // commit without close keeps this unit of work and the objects it loaded in use, so the
        // next rename and status change are committed through the same one.
        uow.commit();
        tracker.setName("saved-tracker-3");
        issue.setStatus("closed");
        uow.commitAndClose();

        uow = client.createUnitOfWork();
        // Finds the tracker only if the second rename was stored by the previous unit of work.
        tracker = IssueTrackerFactory.getInstance().restoreForName("saved-tracker-3");
        IssueFactory.getInstance().restoreForIssueTrackerAndIssueId(tracker, "BUG-1").setStatus("reopened");
        uow.commitAndClose();

        uow = client.createUnitOfWork();
        assertEquals("reopened", IssueFactory.getInstance()
            .restoreForIssueTrackerAndIssueId(tracker, "BUG-1").getStatus());
    }
}
