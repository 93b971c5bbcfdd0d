/*
 * Sets the shown workflows on one WorkflowGlobalFilter and selects with a second, so the show list
 * set through one instance is seen by another. The second filter is expected to pass workflows on
 * the list, activities of those workflows and any folder.
 */
package com.elvilix.workflow.ui.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvilix.core.models.DataParent;
import com.elvilix.workflow.core.KBServerSession;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.core.models.TaskListWrapper;

import org.junit.Rule;
import org.junit.Test;

public class WorkflowGlobalFilterTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	@Test
	public void showsMyWorkflowsTheirActivitiesAndAllFolders() {
		new WorkflowGlobalFilter().setShowArray(new String[] { "team/nightly" });
		WorkflowGlobalFilter filter = new WorkflowGlobalFilter();
		assertTrue(filter.select(null, null, new TaskListWrapper(null, "team/nightly", true, null)));
		assertFalse(filter.select(null, null, new TaskListWrapper(null, "release", true, null)));
		// The job is the listed name followed by "---1", so the match is not against the whole job
		// string.
		assertTrue(filter.select(null, null, activity("team/nightly---1")));
		assertFalse(filter.select(null, null, activity("release")));
		// A plain DataParent passes though "team" is not on the list.
		assertTrue(filter.select(null, null, new DataParent(null, "team")));
	}

	private static Activity activity(String job) {
		Activity activity = new Activity();
		activity.setJob(job);
		return activity;
	}
}
