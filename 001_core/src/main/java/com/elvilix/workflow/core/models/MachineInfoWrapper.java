/*
 * Wraps one machine entry of a workflow task list as a tree node whose children are TaskWrapper
 * nodes built from the given tasks. Edits go into a lazily created dirty MachineInfo copy while
 * the original stays unchanged, and each getter returns the dirty value when present, optionally
 * validating it. commit validates every field, writes it into the original, checks the machine
 * against the parent task list, commits each task child and then drops all dirty state. Discarding
 * edits is therefore just disposeDirtyMachineInfo. The parent is used as a TaskListWrapper for
 * defaults, schedule, public flag and owner, and sortChildActivities reorders the task children by
 * simulating a commit.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.Activator;
import com.elvilix.workflow.core.WorkflowDataManager;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

public class MachineInfoWrapper extends WorkflowDataParent implements IBuildDirValidator {
	/**
	 * The committed record: commit writes into it, and every getter falls back to it.
	 */
	private final MachineInfo machineInfo;
	/**
	 * Uncommitted edits, null when there are none; a null string field in it means that field is
	 * unchanged.
	 */
	private MachineInfo dirtyMachineInfo;
	private final DataObject parent;
	/**
	 * Cached lookup result from getBuildMachine; it stays null after a failed lookup, so the next
	 * call tries again.
	 */
	private BuildMachine buildMachine;

	public MachineInfoWrapper(DataObject parent, MachineInfo machineInfo, com.elvilix.generated.Task[] tasks) {

		super((DataParent) parent, machineInfo.getMachineName());
		this.parent = parent;
		// Must be assigned before wrapChildren, which reads the environment variables of
		// machineInfo.
		this.machineInfo = machineInfo;
		wrapChildren(tasks);
	}

	public String getName() {
		if (this.machineInfo == null)
			return "";

		try {
			// Without an edit check getMachineName does not validate, so the catch is only a
			// fallback to "".
			return getMachineName(false);
		} catch (EditCheckException e) {

		}

		return "";
	}

	public Object getParent() {
		return parent;
	}

	public void addChilden(Object entry) {
		// Created on first use with room for one entry.
		if (this.children == null)
			this.children = new ArrayList(1);

		this.children.add(entry);
	}

	public Object[] getChildren() {
		if (children != null) {
			return children.toArray(new Object[children.size()]);
		}

		return new Object[0];
	}

	private void wrapChildren(com.elvilix.generated.Task[] Tasks) {
		if (Tasks != null) {
			// A non-null array replaces any existing child list; with a null array the list is
			// left as it is, and wrapEnvVarChildren still runs with the machine's environment
			// variables.
			children = new ArrayList(Tasks.length);

			for (int index = 0; index < Tasks.length; index++)
				wrapChild(Tasks[index]);
		}

		wrapEnvVarChildren(machineInfo.getEnvVars());
	}

	private void wrapChild(com.elvilix.generated.Task task) {

		TaskWrapper taskwrap = new TaskWrapper(this, task);
		addChild(taskwrap);
	}

	protected void commit() throws EditCheckException {
		// Fields are validated and written one at a time, so a failing check leaves the earlier
		// fields already written and the dirty copy still in place.
		machineInfo.MachineName = getMachineName(true);
		machineInfo.HostName = getHostName(true);
		// The task list's default directory is passed in so that "My Computer" can take it when
		// its own directory is empty.
		machineInfo.InitialBuildDirectory = getBuildDir(true, ((TaskListWrapper) parent).defaultBuildDir);
		machineInfo.localMode = getLocalMode(true);

		machineInfo.execute = getExecute(true);
		machineInfo.EnvVars = getEnvVars(true);

		// Uses the name just committed, since getName reads the pending name if there is one.
		if (!((TaskListWrapper) parent).isMachineValid(getName())) {
			EditCheckUtils.throwEditCheckException(this, getName(), getName()
					+ " isn't a valid machine -- Click the swap machine button to select from a list of available machines");
		}

		// A machine must have at least one task child; the message for none depends on whether the
		// parent's name mentions deploy services or workflow services.
		if (children != null && children.size() > 0) {
			for (int x = 0; x < children.size(); x++) {
				((TaskWrapper) children.get(x)).commit();
			}

		} else if (parent instanceof TaskListWrapper) {
			if (parent.getName().contains("deploy services")) {
				EditCheckUtils.throwEditCheckException(this, getName(),
						"The Deploy Service does not have any Activities to run. Please add at least one Activity.");
			} else if (parent.getName().contains("workflow services")) {
				EditCheckUtils.throwEditCheckException(this, getName(),
						"The Workflow Service does not have any Activities to run. Please add at least one Activity.");
			} else {
				EditCheckUtils.throwEditCheckException(this, getName(),
						getName() + " does not have any Activities to run. Please remove the Machine or add at least one Activity.");
			}
		} else
			EditCheckUtils.throwEditCheckException(this, getName(),
					getName() + " does not have any Activities to run. Please remove the Machine or add at least one Activity.");

		// Reached only when every check has passed, so the edits have now become the committed
		// state.
		disposeDirtyMachineInfo();
	}

	public BuildMachine getBuildMachine() {
		if (buildMachine == null)
			try {
				buildMachine = WorkflowDataManager.getInstance().getBuildMachine(getName());
			} catch (DataException de) {
				Activator.log("Unable to retrieve Build Machine by Name: " + getName(), IStatus.ERROR, de);
			}

		return buildMachine;
	}

	public MachineInfo getMachineInfo() {
		return machineInfo;
	}

	public String getMachineName(boolean editCheck) throws EditCheckException {
		// The pending value wins when it is present and non-null; otherwise the committed one is
		// returned.
		String result = (this.dirtyMachineInfo == null || dirtyMachineInfo.MachineName == null) ? machineInfo.MachineName
				: dirtyMachineInfo.MachineName;

		if (editCheck)
			editCheckMachineName(result);

		return result;
	}

	public String getHostName(boolean editCheck) throws EditCheckException {
		String result = (this.dirtyMachineInfo == null || dirtyMachineInfo.HostName == null) ? machineInfo.HostName
				: dirtyMachineInfo.HostName;

		if (editCheck)
			editCheckHostName(result);

		return result;
	}

	public String getBuildDir(boolean editCheck, String defaultOutputDirectory) throws EditCheckException {
		String result = (this.dirtyMachineInfo == null || dirtyMachineInfo.InitialBuildDirectory == null) ? machineInfo
				.InitialBuildDirectory : dirtyMachineInfo.InitialBuildDirectory;

		// "My Computer" without a directory uses the default pool directory; an empty one is refused on edit checks only
		if ((result == null || result.equals("")) && getName().equals("My Computer") && (editCheck || !"".equals(defaultOutputDirectory))) {
			// setBuildDir stores the default in the dirty copy, validating it as a pool directory
			// and firing a change, so the build-directory check below is skipped;
			// getBuildDir(false) passes "" and therefore never substitutes.
			this.setBuildDir(defaultOutputDirectory);
			result = defaultOutputDirectory;
			editCheck = false;
		}

		if (editCheck)
			editCheckBuildDir(result);

		return result;
	}

	public String getBuildDir(boolean editCheck) throws EditCheckException {

		return getBuildDir(editCheck, "");
	}

	public boolean getExecute(boolean editCheck) throws EditCheckException {
		// Booleans have no unset state, so the dirty copy is used as soon as it exists;
		// checkDirtyMachineInfo seeds it with the committed values for this reason.
		boolean result = (this.dirtyMachineInfo == null) ? machineInfo.execute : dirtyMachineInfo.execute;

		if (editCheck)
			editCheckExecute(result);

		return result;
	}

	public boolean getLocalMode(boolean editCheck) throws EditCheckException {
		boolean result = (this.dirtyMachineInfo == null) ? machineInfo.localMode : dirtyMachineInfo.localMode;

		if (editCheck)
			editCheckLocalMode(result);

		return result;
	}

	public EnvVar[] getEnvVars(boolean editCheck) throws EditCheckException {
		// Uses the pending environment variable list whenever there is one.
		EnvVar[] envvars = (hasDirtyEnvVars()) ? getDirtyEnvVars() : machineInfo.EnvVars;

		if (editCheck)
			editCheckEnvVars(envvars);

		return envvars;
	}

	public String getLastExecuteLogURL() {
		String logUrl = "";
		String datestr = "";
		try {
			datestr = ((TaskListWrapper) this.getParent()).getLastExecuteDate();
			// The stored last execute date carries underscores in its time part, and these are
			// turned back into colons for the log query.
			datestr = datestr.replaceAll("_", ":");
			String st = SessionManager.getSession().getHtmlServer();
			String UserName = ((TaskListWrapper) this.getParent()).getTaskList().getOwner();
			String publicstr = "false";

			// Public builds query the log under the user name "public" with PublicBuildJob=true.
			if (((TaskListWrapper) this.getParent()).isPublicBuild(false)) {
				UserName = "public";
				publicstr = "true";
			}

			// The last path segment of the HTML server address is dropped before the log path is
			// appended, so "a/b/c" becomes "a/b/elvilix/OMDisplayLog?..." with the query after it.
			int pos = st.lastIndexOf('/');
			if (pos >= 0) {
				st = st.substring(0, pos);
			}

			st += "/elvilix/OMDisplayLog?BuildJobName=" + Utils.replaceRestrictedURLChar(((TaskListWrapper) this.getParent()).getName(false))
					+ "&Machine=" + Utils.replaceRestrictedURLChar(getName()) + "&DateTime=" + datestr + "&UserName="
					+ Utils.replaceRestrictedURLChar(UserName) + "&PublicBuildJob=" + publicstr;

			logUrl = st;

			System.out.println(logUrl);

		} catch (EditCheckException de) {

		}
		// Any EditCheckException from reading the task list leaves the result empty, since logUrl
		// is only assigned once the whole address has been built.
		return logUrl;
	}

	private void checkDirtyMachineInfo() {
		// Copying execute and localMode keeps the boolean getters unchanged when only other fields
		// are edited; the string fields stay null, meaning unedited.
		if (dirtyMachineInfo == null) {
			dirtyMachineInfo = new MachineInfo();
			dirtyMachineInfo.execute = machineInfo.execute;
			dirtyMachineInfo.localMode = machineInfo.localMode;
		}
	}

	/**
	 * Discards all pending edits of this machine, of its environment variables and of each task
	 * child.
	 */
	protected void disposeDirtyMachineInfo() {
		dirtyMachineInfo = null;
		disposeDirtyEnvVars();

		if (children != null && children.size() > 0) {
			for (int x = 0; x < children.size(); x++) {
				((TaskWrapper) children.get(x)).disposeDirtyTask();
			}
		}
	}

	public void setMachineName(String newName) throws EditCheckException {
		// The dirty copy is created before validation, so it exists even when the check throws.
		checkDirtyMachineInfo();
		// Trimmed first, so a name made only of spaces is checked as empty.
		newName = newName.trim();
		newName = editCheckMachineName(newName);
		// The old value sent with the event is the committed name, not an earlier pending one.
		String oldName = machineInfo.getMachineName();
		dirtyMachineInfo.setMachineName(newName);
		this.fireModelObjectChanged(this, 0, "MachineName", oldName, newName);
	}

	public void setExecute(boolean execute) throws EditCheckException {
		checkDirtyMachineInfo();
		execute = editCheckExecute(execute);
		boolean oldExecute = machineInfo.isExecute();
		dirtyMachineInfo.setExecute(execute);
		this.fireModelObjectChanged(this, 0, "Execute", new Boolean(oldExecute), new Boolean(execute));
	}

	public void setBuildDir(String buildDir) throws EditCheckException {
		checkDirtyMachineInfo();
		buildDir = buildDir.trim();
		// Validated with the pool-directory message rather than the activity-directory one that
		// editCheckBuildDir uses.
		buildDir = editCheckInitialBuildDir(buildDir);
		String oldBuildDir = machineInfo.getInitialBuildDirectory();
		dirtyMachineInfo.setInitialBuildDirectory(buildDir);

		this.fireModelObjectChanged(this, 0, "InitialBuildDirectory", oldBuildDir, buildDir);
	}

	public void addTask(Task task) {
		wrapChild(task);
	}

	protected String editCheckMachineName(String newName) throws EditCheckException {
		EditCheckUtils.isNullOrEmpty(this, "Machine Name", newName);
		return newName;
	}

	protected String editCheckHostName(String newName) throws EditCheckException {
		return newName;
	}

	public String editCheckBuildDir(String buildDir) throws EditCheckException {
		// The long message is passed as the property, so it is the text the user sees on failure.
		EditCheckUtils.isValidBuildDir(this,
				"One or more of your Activity Directories have not been defined. Be sure all Activities have a Directory assigned under the Activity Information Section. (For example, c:\\myworkfow\\activity1)",
				buildDir);
		return buildDir;
	}

	public String editCheckInitialBuildDir(String buildDir) throws EditCheckException {
		EditCheckUtils.isValidBuildDir(this,
				"One or more of your Sever Pool Directories have not been defined. Be sure all Server Pools have a Directory assigned under the Pool Details Section. (For example, c:\\myworkflow)",
				buildDir);
		return buildDir;
	}

	protected boolean editCheckExecute(boolean execute) throws EditCheckException {

		// Refuses execute set to true only for a scheduled public task list on "My Computer";
		// every other combination passes unchanged.
		if (((TaskListWrapper) this.parent).getSchedule(false) != null && ((TaskListWrapper) this.parent).isPublicBuild(false)
				&& getName().equals("My Computer") && execute)
			throw new EditCheckException(this, "Scheduled Public \"My Computer\" Workflows",
					"Public, \"My Computer\" Workflows cannot be scheduled. Please deselect Build Machine or clear the schedule.");

		return execute;

	}

	protected boolean editCheckLocalMode(boolean localMode) throws EditCheckException {
		return localMode;
	}

	protected EnvVar[] editCheckEnvVars(EnvVar[] envvars) throws EditCheckException {
		return envvars;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return getName();
	}

	public void sortChildActivities() {

		try{
		
			// Any EditCheckException during the simulation, including one for a machine with no
			// tasks, leaves the order as it was.
			Task sortedTasks[] = getSortedTasks();
			
			if(sortedTasks == null)				
				return;
			
			sortChildren(sortedTasks);
			// Listeners are notified only after the children have been moved.
			this.fireModelObjectChanged(this, 6, "Tasks", "", "");
		}catch(EditCheckException e){
			
		}
	}




	/**
	 * Gets a sorted list of the tasks
	 * 
	 * @throws EditCheckException
	 */
	private Task[] getSortedTasks() throws EditCheckException {
		// A throwaway task list holding just this machine and its tasks lets the ordering logic of
		// TaskList run on uncommitted edits without touching the committed records.
		TaskList sortTl = new TaskList();
		MachineInfo simMi = simulateMachineInfoCommit();
		com.elvilix.generated.Task[] simTasks = simulateTaskCommit();

		MachineInfo[] machines = new MachineInfo[1];
		machines[0] = simMi;

		sortTl.setMachineInfos(machines);
		sortTl.setTasks(simTasks);

		Task[] sortedTasks = sortTl.getSortedChildActivities(simMi.getMachineName());
		
		if(sortedTasks == null)
			return null;

		return sortedTasks;
	}

	/**
	 * Creates a temporary MachineInfo for simulating committing changes to determine activity ordering
	 * 
	 * @throws EditCheckException
	 */
	private MachineInfo simulateMachineInfoCommit() throws EditCheckException {
		MachineInfo simMi = new MachineInfo();

		// Only the name and host are validated and copied; this name is what
		// getSortedChildActivities uses to pick the machine.
		simMi.MachineName = getMachineName(true);
		simMi.HostName = getHostName(true);

		return simMi;
	}

	/**
	 * Loops through the task children and simulates committing the changes so activity ordering can be determined
	 * 
	 * @throws EditCheckException
	 */
	private com.elvilix.generated.Task[] simulateTaskCommit() throws EditCheckException {
		com.elvilix.generated.Task[] simTasks = null;

		// Follows the same empty-machine rule and messages as commit, so sorting fails in the same
		// way commit would.
		if (this.children != null && this.children.size() > 0) {
			simTasks = new com.elvilix.generated.Task[this.children.size()];
			for (int x = 0; x < this.children.size(); x++) {
				simTasks[x] = ((TaskWrapper) this.children.get(x)).simulateCommit();
			}
		} else if (parent instanceof TaskListWrapper) {
			if (parent.getName().contains("deploy services")) {
				EditCheckUtils.throwEditCheckException(this, getName(),
						"The Deploy Service does not have any Activities to run. Please add at least one Activity.");
			} else if (parent.getName().contains("workflow services")) {
				EditCheckUtils.throwEditCheckException(this, getName(),
						"The Workflow Service does not have any Activities to run. Please add at least one Activity.");
			} else {
				EditCheckUtils.throwEditCheckException(this, getName(),
						getName() + " does not have any Activities to run. Please remove the Machine or add at least one Activity.");
			}
		} else
			EditCheckUtils.throwEditCheckException(this, getName(),
					getName() + " does not have any Activities to run. Please remove the Machine or add at least one Activity.");

		return simTasks;
	}

	// Moves each task child to the position it has in sortedTasks
	private void sortChildren(Task[] sortedTasks) {
		
		if(sortedTasks == null || sortedTasks.length <= 0)
			return;	
		
		for( int i = 0; i < sortedTasks.length; i++){			
						
			// Children are matched by name; names that are not found, or that are not task
			// wrappers, are skipped.
			DataObject child = this.getChildNamed(sortedTasks[i].getName());
			
			if(child == null || !(child instanceof TaskWrapper))
				continue;
						
			int childIdx = this.getChildPosition(child);
					
			if(childIdx == -1)
				continue; // child not found
			
			// Each call moves the child one place, so a child at position 2 that belongs at 0
			// takes two upChild calls, with childIdx going 2, 1, 0.
			while(i != childIdx){
				
				if(i < childIdx){
					upChild(child);
					childIdx--;
				}
				else if(i > childIdx){
					downChild(child);
					childIdx++;
				}
			}			
		}

		
		
	}

}
