/*
 * Holds one activity of a workflow as public fields with accessors. TaskList groups tasks by
 * Machine, orders them by DependsOn, and scans their build directories and commands for macros.
 * FailOnError can only be written here, and EnvVars can only be read.
 */
package com.elvilix.generated;

/**
 * An activity of a workflow. DependsOn entries are "machine&&activity&&result".
 */
public class Task {

	public String Name;
	public String Adapter;
	/**
	 * TaskList.getSortedChildActivities selects a machine's tasks by exact equality of this field
	 * with the machine name.
	 */
	public String Machine;
	public String Password;
	public String Type;
	public String UserID;
	public String BuildDirectory;
	public boolean FailOnError;
	public int TimeOut;
	/**
	 * Scanned for $(...) macros together with BuildDirectory; a null value is skipped.
	 */
	public String Command;
	public String[] CommandPatterns;
	/**
	 * TaskList.waitsFor splits each entry on "&&" and compares only the first two parts, so
	 * "m1&&build&&Success" makes this task wait for task build of machine m1 while that task is
	 * still pending. An entry without "&&" never makes the task wait.
	 */
	public String[] DependsOn;
	/**
	 * The first place checked for a macro value: a "Set" entry with a non-empty Value defines its
	 * Key.
	 */
	public EnvVar[] EnvVars;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getAdapter() {
		return Adapter;
	}

	public void setAdapter(String adapter) {
		Adapter = adapter;
	}

	public String getMachine() {
		return Machine;
	}

	public void setMachine(String machine) {
		Machine = machine;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getBuildDirectory() {
		return BuildDirectory;
	}

	public void setBuildDirectory(String buildDirectory) {
		BuildDirectory = buildDirectory;
	}

	public int getTimeOut() {
		return TimeOut;
	}

	public void setTimeOut(int timeOut) {
		TimeOut = timeOut;
	}

	public void setFailOnError(boolean failOnError) {
		FailOnError = failOnError;
	}

	public String getCommand() {
		return Command;
	}

	public void setCommand(String command) {
		Command = command;
	}

	public String[] getCommandPatterns() {
		return CommandPatterns;
	}

	public void setCommandPatterns(String[] commandPatterns) {
		CommandPatterns = commandPatterns;
	}

	public String[] getDependsOn() {
		return DependsOn;
	}

	public void setDependsOn(String[] dependsOn) {
		DependsOn = dependsOn;
	}

	public EnvVar[] getEnvVars() {
		return EnvVars;
	}
}
