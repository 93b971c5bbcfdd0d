package com.elvilix.workflow.core.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActivityTest {

	/**
	 * The monitor colours a step by the state bits its status and result give.
	 */
	@Test
	public void statusGivesTheStateBits() {
		// Only Completed and Not Run are tested with a result, and the result changes their state;
		// the other statuses are tested with an empty result.
		String[][] cases = { { "Completed", "Successful", "3" }, { "Completed", "Failed", "5" }, { "Running", "", "8" },
				{ "Pending", "", "16" }, { "Not Run", "Dep In Error1", "33" }, { "Not Run", "", "64" }, { "Paused", "", "256" },
				{ "Canceled", "", "512" }, { "Terminated", "", "2048" } };
		Activity activity = new Activity();
		for (String[] c : cases) {
			activity.setStatus(c[0], c[1]);
			assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), activity.getState());
		}
	}
}
