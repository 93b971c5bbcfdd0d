package com.elvilix.workflow.core;

import static org.junit.Assert.assertEquals;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.BuildJobAdapter;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

public class WorkflowRunTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	/**
	 * A run reaches the monitor as completed steps in dependency order; the history then lists the runs in order.
	 */
	@Test
	public void runsReachTheMonitorAndTheHistory() throws Exception {
		final Set<String> completed = new HashSet<String>();
		WorkflowDataManager wdm = new WorkflowDataManager(SessionManager.getSession()) {
			public void fireActivityEvent(ActivityEvent evt) {
				Activity activity = (Activity) evt.getSource();
				synchronized (completed) {
					if (activity.getStatus().equals("Completed"))
						completed.add(activity.getStep());
					completed.notifyAll();
				}
			}
		};
		wdm.show.put("nightly", "");
		TaskList tl = taskList();
		BuildJobAdapter bja = SessionManager.getSession().getBuildJobAdapter();
		bja.ExecuteBuildJob(tl, false, false, null);
		assertEquals("[1]", tl.LastBuildNumber);

		ActivityMgr monitor = wdm.getActivityMgr();
		long end = System.currentTimeMillis() + 30000;
		synchronized (completed) {
			while (completed.size() < 2 && System.currentTimeMillis() < end)
				completed.wait(1000);
		}
		List<Activity> activities;
		synchronized (monitor) { // the monitor's poll rebuilds the list under this lock
			activities = new ArrayList<Activity>(monitor.getActivities());
		}
		assertEquals(2, activities.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(new String[] { "Checkout", "Compile" }[i], activities.get(i).getStep());
			assertEquals("Successful", activities.get(i).getResult());
			assertEquals("1", activities.get(i).getBuildNumber());
		}

		bja.ExecuteBuildJob(tl, false, false, null);
		Object[] runs = wdm.getHistoryRoot(true, "nightly", false).getChildren();
		assertEquals(2, runs.length);
		assertEquals("1", ((HistoryWrapper) runs[0]).getBuildNumber());
		assertEquals("2", ((HistoryWrapper) runs[1]).getBuildNumber());
	}

	/**
	 * The Workflow Summary leaves a minimal list on a workflow; the editor then retrieves the saved list with its machines.
	 */
	@Test
	public void editorRetrievesTheListTheSummaryLeftMinimal() throws Exception {
		SessionManager.getSession().getOmClient().saveTaskList(taskList(), "", "");
		TaskListWrapper tlw = new TaskListWrapper(new DataParent(null, "Private Workflows"), "nightly", false, null);
		tlw.setMinimalTaskList("nightly", KBServerSession.USER, "n", "[0]", "");
		tlw.retrieveKBSObject();
		tlw.initModel();
		assertEquals("build-linux", ((MachineInfoWrapper) tlw.getChildren()[0]).getName());
	}

	/**
	 * A private workflow of one machine whose second task depends on the first.
	 */
	private static TaskList taskList() {
		MachineInfo machine = new MachineInfo();
		machine.MachineName = "build-linux";
		machine.InitialBuildDirectory = "/build";
		machine.execute = true;
		TaskList tl = new TaskList();
		tl.Name = "nightly";
		tl.Owner = KBServerSession.USER;
		tl.PublicBuild = "n";
		tl.MachineInfos = new MachineInfo[] { machine };
		tl.Tasks = new Task[] { task("Compile", "build-linux&&Checkout&&Success"), task("Checkout") };
		return tl;
	}

	private static Task task(String name, String... dependsOn) {
		Task task = new Task();
		task.Name = name;
		task.Machine = "build-linux";
		task.Type = "Shell Command";
		task.DependsOn = dependsOn;
		return task;
	}
}
