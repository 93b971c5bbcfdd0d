package com.elvilix.integration;

import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Launches workflow runs on the Knowledge Base server, which carries them out on its build machines
 * and reports their steps on the monitor feed.
 */
public class BuildJobAdapter {

	private final OMClient client;
	private String localBuildDir;
	private String lastLogDate;
	private String lastBuildNumber;

	public BuildJobAdapter(OMClient client) {
		this.client = client;
	}

	/**
	 * The output directory for machines that have none.
	 */
	public void setLocalBuildDir(String dir) {
		localBuildDir = dir;
	}

	/**
	 * The server keeps the log of every run, so there is nothing to switch.
	 */
	public void setAutoLogFlags(boolean autoLog) {
	}

	/**
	 * Runs every machine of the list that is marked to execute, and records the run's date and number on the list.
	 */
	public void ExecuteBuildJob(TaskList tl, boolean option1, boolean option2, Object callback) throws ServerInterfaceException {
		execute(tl, null, getDateForLog());
	}

	/**
	 * Runs the given tasks, sorted by TaskList.getSortedChildActivities, on one machine of the list.
	 */
	public void ExecuteMachineTasks(Task[] tasks, TaskList tl, BuildMachine bm, MachineInfo mi, String dateForLog, boolean option,
			Object callback) throws ServerInterfaceException {
		TaskList run = tl.deepCopy();
		run.setTasks(tasks);
		execute(run, mi.getMachineName(), dateForLog);
	}

	private void execute(TaskList tl, String machineName, String date) throws ServerInterfaceException {
		String[] result = client.execute(tl, machineName, date, localBuildDir);
		tl.LastBuildDateTime = lastLogDate = result[0];
		tl.LastBuildNumber = lastBuildNumber = result[1];
	}

	/**
	 * Now, as the date of a run's logs: "yyyy-MM-dd HH_mm_ss".
	 */
	public String getDateForLog() {
		return new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(new Date());
	}

	public String getLastLogDate() {
		return lastLogDate;
	}

	public String getLastBuildNumber() {
		return lastBuildNumber;
	}
}
