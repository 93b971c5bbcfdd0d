/*
 * Holds one machine of a workflow as public fields with accessors. TaskList.getMachineFromName
 * finds it by MachineName. Its EnvVars are checked after a task's own variables and before the
 * workflow's when TaskList looks for undefined macros.
 */
package com.elvilix.generated;

/**
 * A machine (or pool) of a workflow; its activities are the Tasks whose Machine is MachineName.
 */
public class MachineInfo {

	/**
	 * Tasks belong to this machine when their Machine field equals this name exactly.
	 */
	public String MachineName;
	public String HostName;
	/**
	 * Scanned by TaskList.getUndefinedMacros for $(...) macros, in the same way as task build
	 * directories.
	 */
	public String InitialBuildDirectory;
	public boolean localMode;
	public boolean execute;
	public EnvVar[] EnvVars;

	public String getMachineName() {
		return MachineName;
	}

	public void setMachineName(String machineName) {
		MachineName = machineName;
	}

	public void setHostName(String hostName) {
		HostName = hostName;
	}

	public String getInitialBuildDirectory() {
		return InitialBuildDirectory;
	}

	public void setInitialBuildDirectory(String initialBuildDirectory) {
		InitialBuildDirectory = initialBuildDirectory;
	}

	public void setLocalMode(boolean localMode) {
		this.localMode = localMode;
	}

	public boolean isExecute() {
		return execute;
	}

	public void setExecute(boolean execute) {
		this.execute = execute;
	}

	public EnvVar[] getEnvVars() {
		return EnvVars;
	}

	public void setEnvVars(EnvVar[] envVars) {
		EnvVars = envVars;
	}
}
