package com.elvilix.workflow.core;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;

public class WorkflowDataManagerTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	@Test
	public void startsWithTheSession() throws Exception {
		assertNotNull(WorkflowDataManager.getInstance().getAllWorkflowsRoot(true, null));
	}
}
