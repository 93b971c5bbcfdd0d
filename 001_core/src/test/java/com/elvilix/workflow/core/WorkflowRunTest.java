package com.elvilix.workflow.core;

import static org.junit.Assert.assertEquals;

import com.elvilix.core.ClientLogManager;
import com.elvilix.core.SessionManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.BuildJobAdapter;
import com.elvilix.integration.OMClient;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.core.threads.TableUpdater;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

public class WorkflowRunTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	/**
	 * A run reaches the monitor as new steps that then complete in dependency order, and stay completed when the next
	 * poll reads their messages again; the monitor's limit keeps the latest steps. The history then lists the runs in
	 * order, and a second workflow's history is its own.
	 */
	@Test
	public void runsReachTheMonitorAndTheHistory() throws Exception {
		// added is a TreeSet, so its assertion checks which steps arrived, not their arrival
		// order; the monitor's list checks the order.
		final Set<String> completed = new HashSet<String>(), added = new TreeSet<String>();
		final List<String> afterCompletion = new ArrayList<String>();
		// Events can come from the monitor's polling thread, so all bookkeeping is done under the
		// completed lock, and notifyAll wakes the waiting test.
		WorkflowDataManager wdm = new WorkflowDataManager(SessionManager.getSession()) {
			public void fireActivityEvent(ActivityEvent evt) {
				Activity activity = (Activity) evt.getSource();
				synchronized (completed) {
					// Once both steps have completed, every later event is recorded, so a replayed
					// message that changed a status would show up here.
					if (completed.size() == 2)
						afterCompletion.add(activity.getStep() + " " + activity.getStatus());
					// Event type 0 is how a new step reaches the monitor.
					if (evt.getEventType() == 0)
						added.add(activity.getStep());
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
		// The first run of a workflow gets build number 1, shown in brackets.
		assertEquals("[1]", tl.LastBuildNumber);

		ActivityMgr monitor = wdm.getActivityMgr();
		// Thirty-second bound; waiting one second at a time rechecks the deadline, and a timeout
		// fails on the size assertion below.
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
			// Checkout comes first although the task list names Compile first, because Compile
			// depends on Checkout.
			assertEquals(new String[] { "Checkout", "Compile" }[i], activities.get(i).getStep());
			assertEquals("Successful", activities.get(i).getResult());
			assertEquals("1", activities.get(i).getBuildNumber());
		}
		assertEquals("[Checkout, Compile]", added.toString());
		// With a limit of one, only the latest step, Compile, is left.
		monitor.limit = 1;
		synchronized (monitor) {
			assertEquals("Compile", monitor.getActivities().get(0).getStep());
			assertEquals(1, monitor.getActivities().size());
		}
		end = System.currentTimeMillis() + 30000;
		synchronized (completed) { // the next poll reads the run's six messages again
			while (afterCompletion.size() < 6 && System.currentTimeMillis() < end)
				completed.wait(1000);
			// Each step stays Completed when its messages are read again; none goes back to an
			// earlier status.
			assertEquals("[Checkout Completed, Compile Completed, Checkout Completed, Checkout Completed, Compile Completed, "
					+ "Compile Completed]", afterCompletion.toString());
		}

		// The second run is numbered 2, and the history lists runs from oldest to newest.
		bja.ExecuteBuildJob(tl, false, false, null);
		Object[] runs = wdm.getHistoryRoot(true, "nightly", false).getChildren();
		assertEquals(2, runs.length);
		assertEquals("1", ((HistoryWrapper) runs[0]).getBuildNumber());
		assertEquals("2", ((HistoryWrapper) runs[1]).getBuildNumber());
		// A workflow that never ran has no history, even though "nightly" has two runs.
		assertEquals(0, wdm.getHistoryRoot(false, "weekly", false).getChildren().length);
	}

	/**
	 * The table updater waits its interval after a failed read of the monitor feed before it polls again.
	 */
	@Test
	public void tableUpdaterWaitsAfterAFailedRead() throws Exception {
		// An array, so the anonymous class can change the count.
		final int[] refreshes = { 0 };
		new WorkflowDataManager(SessionManager.getSession()) {
			public void fireActivityEvent(ActivityEvent evt) {
				synchronized (refreshes) {
					refreshes[0]++;
				}
			}
		};
		// Nothing answers on port 1, so every read of the feed fails.
		TableUpdater updater = new TableUpdater(new ClientLogManager(Files.createTempDirectory("log").toString()), "",
				new OMClient("http://localhost:1/elvilix", KBServerSession.USER));
		updater.start();
		Thread.sleep(1000);
		// Stops the loop, and the interrupt then ends its wait; the join is bounded so a stuck
		// thread cannot hang the test.
		updater.killThread();
		updater.interrupt();
		updater.join(5000);
		synchronized (refreshes) {
			// Exactly one refresh in one second: a second refresh would mean the updater polled
			// again without waiting its interval.
			assertEquals(1, refreshes[0]);
		}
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
		// Compile is listed first so that sorting has to follow the "machine&&task&&result"
		// dependency.
		tl.Tasks = new Task[] { task("Compile", "build-linux&&Checkout&&Success"), task("Checkout") };
		return tl;
	}

	/**
	 * With no dependencies, DependsOn is an empty array, not null.
	 */
	private static Task task(String name, String... dependsOn) {
		Task task = new Task();
		task.Name = name;
		task.Machine = "build-linux";
		task.Type = "Shell Command";
		task.DependsOn = dependsOn;
		return task;
	}
}
