/*
 * Saves one private workflow "team/build" and a CI record for it straight through the DataManager,
 * then copies the unopened "team" folder with CopyChildren, which records each copied workflow's
 * name in WorkflowNames. The copy is checked against the fields workflow sets, and then deleted
 * through WorkflowDataManager; afterwards the copy's list, its CI record and its tree node must be
 * gone while the source and its CI stay.
 */
package com.elvilix.workflow.ui.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elvilix.core.DataManager;
import com.elvilix.core.SessionManager;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.KBServerSession;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * A folder of workflows, never opened, is duplicated as DuplicateWorkflowAction does; the copy is deleted as
 * DeleteWorkflowAction does.
 */
public class DuplicateWorkflowActionTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	@Test
	public void folderIsDuplicatedAndTheCopyDeleted() throws Exception {
		DataManager dm = SessionManager.getSession().getDataManager();
		dm.saveTaskList(workflow("team/build"), "", "n");
		ContinuousIntegration ci = new ContinuousIntegration();
		ci.WorkflowName = "team/build";
		ci.PublicBuild = "n";
		dm.saveContinuousIntegration(ci, "", "", "", "n");
		WorkflowDataManager wdm = WorkflowDataManager.getInstance();

		DuplicateWorkflowAction duplicate = new DuplicateWorkflowAction();
		// The test supplies the list that CopyChildren adds copied names to.
		duplicate.WorkflowNames = new ArrayList<String>();
		// The new folder name replaces the folder part of each path: "team/build" becomes "Copy of
		// team/build".
		duplicate.CopyChildren((DataParent) wdm.getWorkflowPrivateRoot(true, null).getChildNamed("team"), "team", "Copy of team");

		assertEquals(Arrays.asList("Copy of team/build"), duplicate.WorkflowNames);
		TaskList copy = dm.getTaskList(true, "Copy of team/build", false);
		// Machine directory, task command and the list's variable each carry over into the copy.
		assertEquals("/tmp/build", copy.MachineInfos[0].InitialBuildDirectory);
		assertEquals("make", copy.Tasks[0].Command);
		assertEquals("release", copy.EnvVars[0].Value);
		// A CI record under the new name shows the CI was copied along with the list.
		assertNotNull(dm.getContinuousIntegration(true, "Copy of team/build", false));

		DataParent copies = (DataParent) wdm.getWorkflowPrivateRoot(true, null).getChildNamed("Copy of team");
		TaskListWrapper copied = (TaskListWrapper) copies.getChildNamed("Copy of team/build");
		copied.retrieveKBSObject();
		wdm.deleteTaskListWrapper(copied);

		// Only the source remains among the private job names.
		assertArrayEquals(new String[] { "team/build" }, dm.getPrivateJobNames(true));
		assertNull(dm.getContinuousIntegration(true, "Copy of team/build", false));
		assertNotNull(dm.getContinuousIntegration(true, "team/build", false));
		// The "Copy of team" node read before the delete no longer holds the deleted wrapper.
		assertFalse(copies.hasChild(copied));
	}

	private static TaskList workflow(String name) {
		TaskList tl = new TaskList();
		tl.Name = name;
		tl.Owner = KBServerSession.USER;
		tl.PublicBuild = "n";
		MachineInfo machine = new MachineInfo();
		machine.MachineName = "My Computer";
		machine.InitialBuildDirectory = "/tmp/build";
		tl.MachineInfos = new MachineInfo[] { machine };
		Task task = new Task();
		task.Name = "compile";
		task.Machine = "My Computer";
		task.Command = "make";
		tl.Tasks = new Task[] { task };
		EnvVar target = new EnvVar();
		target.Key = "TARGET";
		target.Value = "release";
		tl.EnvVars = new EnvVar[] { target };
		return tl;
	}
}
