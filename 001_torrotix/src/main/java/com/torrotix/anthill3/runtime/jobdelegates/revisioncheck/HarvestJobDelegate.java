/*
 * Decides, for a Harvest source, whether a revision check finds something to build, keeping the
 * shared latest change time in step with the session's change summary.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.harvest.HarvestSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * This job delegate is used for Harvest source configs.
 */

public class HarvestJobDelegate extends WithoutPopulateWorkspaceJobDelegate {

	public void includeAdditionalSteps(List stepList) {
	}

	protected boolean areThereAnyRevisions(Session session,
			SourceConfig sourceConfig) {

		boolean result = false;
		long latestChangeTime = 0;

		if (sourceConfig instanceof HarvestSourceConfig) {
			HarvestSourceConfig source = (HarvestSourceConfig) sourceConfig;

			// A non-blank snapshot counts as a revision at once, without consulting the summary or
			// touching the latest change time; a snapshot of only whitespace falls through to the
			// summary check.
			if (source.getSnapshot() != null
					&& source.getSnapshot().trim().length() > 0) {
				result = true;
			} else {
				// Get the change summary
				ChangeLogSummary summary = (ChangeLogSummary) session
						.getKeyValue(source);

				// If a summary is available for this source
				if (summary != null && summary.getChangeCount() > 0) {
					result = true;
					// Save latest change time
					if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
						latestChangeTime = summary.getLatestChangeSetDate()
								.getTime();
					}
				}
				// Zero stands for no dated change, so a summary whose latest change is not after
				// the epoch still gives false.
				if (latestChangeTime == 0) {
					result = false;
				} else if (getLatestChangeTime() < latestChangeTime) {
					setLatestChangeTime(latestChangeTime);
				}

			}
		}

		return result;
	}

}
