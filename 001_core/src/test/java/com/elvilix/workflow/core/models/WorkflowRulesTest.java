/*
 * Builds workflows with newWorkflow, a private list owned by the test user whose only machine, "My
 * Computer", is set to execute, wrapped and flagged as new. The checks are driven through
 * TaskListWrapper, MachineInfoWrapper, TaskWrapper and CIWrapper, and a refusal surfaces as
 * EditCheckException. assertRefused and assertScheduleRefused fail when the setter accepts the
 * value; otherwise they compare the message, exactly for names and by substring for schedules.
 * Tests that call doSave start from workflowWithAnActivity, which adds a build directory and one
 * activity to a new workflow.
 */
package com.elvilix.workflow.core.models;

import static com.elvilix.workflow.core.models.TaskListWrapperTest.envVar;
import static com.elvilix.workflow.core.models.TaskListWrapperTest.schedule;
import static com.elvilix.workflow.core.models.TaskListWrapperTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.OMClient;
import com.elvilix.workflow.core.KBServerSession;
import com.elvilix.workflow.core.WorkflowDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The rules the workflow editor rests on: activity order, dependency loops, undefined macros, name, schedule and CI
 * checks.
 */
public class WorkflowRulesTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	@Test
	public void activitiesRunAfterWhatTheyDependOn() {
		TaskList tl = new TaskList();
		// Tasks are listed out of order: c needs b, b needs a to fail, x sits on machine "other",
		// and p and q need each other.
		tl.setTasks(new Task[] { task("m", "c", "make", "m&&b&&Success"), task("m", "b", "make", "m&&a&&Fail"), task("other", "x", "make", null),
				task("m", "a", "make", null), task("m", "p", "make", "m&&q&&Success"), task("m", "q", "make", "m&&p&&Success") });
		List<String> order = new ArrayList<String>();
		for (Task t : tl.getSortedChildActivities("m"))
			order.add(t.getName());
		// Dependencies come before dependents whatever result they require, x is left out as it
		// belongs to another machine, and the looping pair p, q is still listed, after the rest.
		assertEquals(Arrays.asList("a", "b", "c", "p", "q"), order);
	}

	@Test
	public void dependencyLoopsAreFound() throws Exception {
		MachineInfoWrapper m = (MachineInfoWrapper) newWorkflow("nightly").getChildNamed("My Computer");
		for (String name : new String[] { "a", "b", "c" })
			m.addTask(task("My Computer", name, "make", null));
		TaskWrapper a = (TaskWrapper) m.getChildNamed("a"), b = (TaskWrapper) m.getChildNamed("b"), c = (TaskWrapper) m.getChildNamed("c");
		// Both dependencies are added as children directly, so the a↔b loop is created without any
		// circular check.
		a.addChild(new TaskDependencyWrapper(a, "My Computer", "b", "Success"));
		b.addChild(new TaskDependencyWrapper(b, "My Computer", "a", "Success"));
		// Adding c→a reports no conflict, even though a's own chain loops.
		assertFalse(c.hasCircularConflict(new TaskDependencyWrapper(c, "My Computer", "a", "Success")));
		try {
			// Re-checking a→b throws rather than returning true, with a message naming the task.
			a.hasCircularConflict(new TaskDependencyWrapper(a, "My Computer", "b", "Success"));
			fail();
		} catch (EditCheckException e) {
			assertEquals("The a is circular.", e.getMessage());
		}
	}

	@Test
	public void macrosWithoutAValueAreUndefined() throws Exception {
		TaskList tl = new TaskList();
		MachineInfo mi = new MachineInfo();
		mi.setMachineName("m");
		// $(WORKFLOW_NAME) and $(OUT) in the directory are not reported below; OUT is set on the
		// machine.
		mi.setInitialBuildDirectory("/b/$(WORKFLOW_NAME)/$(OUT)");
		// CC has type "Unset", so it does not define CC.
		mi.setEnvVars(new EnvVar[] { envVar("Set", "OUT", "o"), envVar("Unset", "CC", "gcc") });
		tl.setMachineInfos(new MachineInfo[] { mi });
		tl.setTasks(new Task[] { task("m", "a", "$(CC) $(MODE) $(CC)", null) });
		// Each undefined macro is listed once, although $(CC) appears twice in the command, in
		// order of first appearance.
		assertEquals(Arrays.asList("$(CC)", "$(MODE)"), new ArrayList<String>(tl.getUndefinedMacros("m")));
		// Variables on the list itself define MODE and CC for machine m, so nothing is left
		// undefined.
		tl.EnvVars = new EnvVar[] { envVar("Set", "MODE", "debug"), envVar("Set", "CC", "cc") };
		assertEquals(0, tl.getUndefinedMacros("m").size());

		TaskListWrapper w = newWorkflow("nightly");
		((MachineInfoWrapper) w.getChildNamed("My Computer")).setBuildDir("/b/$(OUT");
		// An unclosed "$(OUT" is reported as written, under its machine's name in the returned
		// hash.
		assertEquals(Arrays.asList("$(OUT"), w.editCheckUndefinedMacroInBuildDirHash("My Computer").get("My Computer"));
		assertEquals("!workflow.name!", Messages.getString("workflow.name"));
	}

	@Test
	public void workflowNamesAreChecked() throws Exception {
		TaskListWrapper saved = workflowWithAnActivity("nightly");
		// The workflow is saved first, so the duplicate check below has a saved "nightly" to find.
		saved.doSave();
		TaskListWrapper other = newWorkflow("other");
		assertRefused(other, "  ", "The Workflow Name cannot be empty.");
		assertRefused(other, "a:b", "The Workflow Name cannot contain any of the characters :*?\"<>|.");
		// The duplicate check ignores case: "NIGHTLY" clashes with the saved "nightly".
		assertRefused(other, "NIGHTLY", "Duplicate Workflow Name.");
		other.setName("team/nightly");
		// A slash is allowed in the name; slash paths are what the explorer turns into folders.
		assertEquals("team/nightly", other.getName(true));
	}

	@Test
	public void schedulesAreCronPatterns() throws Exception {
		TaskListWrapper w = newWorkflow("nightly");
		// Steps, ranges and lists are accepted in the fields.
		w.setSchedule(schedule("0/15", "8-18", "?", "JAN,JUL", "MON-FRI"));
		// A date of "1" given with a weekday "MON" is refused.
		assertScheduleRefused(w, schedule("0", "2", "1", "*", "MON"), "Support for specifying both a \"Date\" AND a \"Weekday\"");
		assertScheduleRefused(w, schedule("60", "2", "?", "*", "MON"), "The Minutes value \"60\" is not between 0 and 59.");
		assertScheduleRefused(w, schedule("0", "2", "?", "*", "FUN"), "The Day-of-Week value \"FUN\"");
		assertScheduleRefused(w, schedule("", "2", "?", "*", "MON"), "The Schedule Minutes cannot be empty.");
	}

	/** A schedule cleared (then the editor closed) or refused stays on the server; a save clears it. */
	@Test
	public void scheduleChangesWaitForTheSave() throws Exception {
		TaskListWrapper w = workflowWithAnActivity("nightly");
		w.setSchedule(schedule("30", "2", "?", "*", "MON"));
		w.doSave();
		// Clearing the schedule and ending the edit is not sent to the server, and neither is the
		// refused schedule below, so the next save still leaves minute 30 there.
		w.setSchedule(null);
		w.endEdit();
		assertScheduleRefused(w, schedule("60", "2", "?", "*", "MON"), "The Minutes value");
		w.doSave();
		OMClient client = SessionManager.getSession().getOmClient();
		assertEquals("30", client.getSchedule("nightly", false).getMinutes());
		// Only a null schedule followed by a save removes the schedule from the server and from
		// the wrapper.
		w.setSchedule(null);
		w.doSave();
		assertNull(client.getSchedule("nightly", false));
		assertNull(w.getSchedule(false));
	}

	@Test
	public void ciChecksWithoutAnScmCommandType() throws Exception {
		CIWrapper ci = newWorkflow("nightly").getCIWrapper();
		// With no type set and no command given, asking for the command with true refuses with the
		// empty-command message.
		ci.setCIType("timer");
		ci.setSourceFilter(".java");
		try {
			ci.getCommand(true);
			fail();
		} catch (EditCheckException e) {
			assertEquals("The Command cannot be empty.", e.getMessage());
		}
	}

	/** A new workflow that a save accepts: "My Computer" has a directory and one activity. */
	private static TaskListWrapper workflowWithAnActivity(String name) throws Exception {
		TaskListWrapper w = newWorkflow(name);
		MachineInfoWrapper m = (MachineInfoWrapper) w.getChildNamed("My Computer");
		m.setBuildDir("/b");
		m.addTask(task("My Computer", "a", "make", null));
		return w;
	}

	static TaskListWrapper newWorkflow(String name) throws Exception {
		WorkflowDataManager.getInstance().getAllWorkflowsRoot(true, null);
		TaskList tl = new TaskList();
		tl.setName(name);
		tl.setPublicBuild("n");
		tl.setOwner(KBServerSession.USER);
		MachineInfo mi = new MachineInfo();
		mi.setMachineName("My Computer");
		mi.setExecute(true);
		tl.setMachineInfos(new MachineInfo[] { mi });
		TaskListWrapper w = WorkflowDataManager.getInstance().wrapTaskList(tl);
		w.setNewObject(true);
		return w;
	}

	private static void assertRefused(TaskListWrapper w, String name, String message) {
		try {
			// fail sits inside the try, but its AssertionError is not an EditCheckException, so an
			// accepted name still fails the test.
			w.setName(name);
			fail(name);
		} catch (EditCheckException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static void assertScheduleRefused(TaskListWrapper w, Schedule s, String message) {
		try {
			w.setSchedule(s);
			// An accepted schedule fails with its cron string as the message.
			fail(s.getCronString());
		} catch (EditCheckException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
