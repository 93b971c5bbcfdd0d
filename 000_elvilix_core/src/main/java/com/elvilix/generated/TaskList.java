package com.elvilix.generated;

import com.elvilix.integration.OMMacroConstants;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A workflow, deploy service or workflow service: its machines, its activities (Tasks, for all machines)
 * and its environment variables. PublicBuild is "y" or "n"; LastBuildNumber is bracketed, e.g. "[12]";
 * LastBuildDateTime is "yyyy-MM-dd HH_mm_ss"; Schedule is the name of the Schedule.
 */
public class TaskList {

	private static final Pattern MACRO = Pattern.compile("\\$\\([^)]*\\)");

	public String Name;
	public String Owner;
	public String PublicBuild;
	public String Version;
	public String BuildNumber;
	public String LastBuildNumber;
	public String LastBuildDateTime;
	public String BuildLabel;
	public String Schedule;
	public boolean SaveMetrics;
	public EnvVar[] EnvVars;
	public MachineInfo[] MachineInfos;
	public Task[] Tasks;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getOwner() {
		return Owner;
	}

	public void setOwner(String owner) {
		Owner = owner;
	}

	public String getPublicBuild() {
		return PublicBuild;
	}

	public void setPublicBuild(String publicBuild) {
		PublicBuild = publicBuild;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getBuildNumber() {
		return BuildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		BuildNumber = buildNumber;
	}

	public String getLastBuildNumber() {
		return LastBuildNumber;
	}

	public void setLastBuildNumber(String lastBuildNumber) {
		LastBuildNumber = lastBuildNumber;
	}

	public String getLastBuildDateTime() {
		return LastBuildDateTime;
	}

	public String getBuildLabel() {
		return BuildLabel;
	}

	public void setBuildLabel(String buildLabel) {
		BuildLabel = buildLabel;
	}

	public boolean isSaveMetrics() {
		return SaveMetrics;
	}

	public void setSaveMetrics(boolean saveMetrics) {
		SaveMetrics = saveMetrics;
	}

	public EnvVar[] getEnvVars() {
		return EnvVars;
	}

	public MachineInfo[] getMachineInfos() {
		return MachineInfos;
	}

	public void setMachineInfos(MachineInfo[] machineInfos) {
		MachineInfos = machineInfos;
	}

	public Task[] getTasks() {
		return Tasks;
	}

	public void setTasks(Task[] tasks) {
		Tasks = tasks;
	}

	public boolean isPublic() {
		return "y".equalsIgnoreCase(PublicBuild) || "true".equalsIgnoreCase(PublicBuild);
	}

	public MachineInfo getMachineFromName(String machineName) {
		if (MachineInfos != null) {
			for (MachineInfo mi : MachineInfos) {
				if (mi != null && mi.MachineName != null && mi.MachineName.equals(machineName))
					return mi;
			}
		}
		return null;
	}

	/**
	 * The Tasks of the given machine in execution order: each one after the tasks of that machine
	 * it depends on, otherwise in their original order (a cycle keeps the original order).
	 */
	public Task[] getSortedChildActivities(String machineName) {
		List<Task> pending = new ArrayList<Task>();
		if (Tasks != null) {
			for (Task task : Tasks) {
				if (task != null && task.Machine != null && task.Machine.equals(machineName))
					pending.add(task);
			}
		}
		List<Task> sorted = new ArrayList<Task>();
		while (!pending.isEmpty()) {
			Task next = pending.get(0);
			for (Task task : pending) {
				if (!waitsFor(task, pending)) {
					next = task;
					break;
				}
			}
			pending.remove(next);
			sorted.add(next);
		}
		return sorted.toArray(new Task[sorted.size()]);
	}

	private static boolean waitsFor(Task task, List<Task> pending) {
		if (task.DependsOn == null)
			return false;
		for (String dependency : task.DependsOn) {
			String[] parts = dependency.split("&&");
			for (Task other : pending) {
				if (other != task && parts.length > 1 && parts[0].equals(other.Machine) && parts[1].equals(other.Name))
					return true;
			}
		}
		return false;
	}

	/**
	 * The macros, e.g. "$(FOO)", that the machine's build directory or its tasks' build directories and
	 * commands use and that have no value: neither predefined nor set at task, machine or workflow level.
	 */
	public Collection<String> getUndefinedMacros(String machineName) {
		Collection<String> undefined = new LinkedHashSet<String>();
		MachineInfo mi = getMachineFromName(machineName);
		EnvVar[] machineVars = (mi == null ? null : mi.EnvVars);
		if (mi != null)
			addUndefinedMacros(undefined, mi.InitialBuildDirectory, machineVars, null);
		for (Task task : getSortedChildActivities(machineName)) {
			addUndefinedMacros(undefined, task.BuildDirectory, machineVars, task.EnvVars);
			addUndefinedMacros(undefined, task.Command, machineVars, task.EnvVars);
		}
		return undefined;
	}

	private void addUndefinedMacros(Collection<String> undefined, String text, EnvVar[] machineVars, EnvVar[] taskVars) {
		if (text == null)
			return;
		Matcher m = MACRO.matcher(text);
		while (m.find()) {
			String macro = m.group();
			String key = macro.substring(2, macro.length() - 1);
			if (!Arrays.asList(OMMacroConstants.ALL_MACROS).contains(macro) && !isSet(taskVars, key)
					&& !isSet(machineVars, key) && !isSet(EnvVars, key))
				undefined.add(macro);
		}
	}

	private static boolean isSet(EnvVar[] envVars, String key) {
		if (envVars != null) {
			for (EnvVar ev : envVars) {
				if (ev != null && key.equals(ev.Key) && "Set".equals(ev.Type) && ev.Value != null && ev.Value.length() > 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * An independent copy: every machine, task and environment variable is copied too.
	 */
	public TaskList deepCopy() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(this);
		encoder.close();
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()), null, null, TaskList.class.getClassLoader());
		TaskList copy = (TaskList) decoder.readObject();
		decoder.close();
		return copy;
	}

	/**
	 * LastBuildDateTime for display, "yyyy-MM-dd HH:mm:ss", or "" when unset.
	 */
	public String getFormattedLastBuildDate() {
		return (LastBuildDateTime == null ? "" : LastBuildDateTime.replace('_', ':'));
	}

	/**
	 * LastBuildNumber without its brackets, or "" when unset.
	 */
	public String getCleanLastBuildNumber() {
		return (LastBuildNumber == null ? "" : LastBuildNumber.replace("[", "").replace("]", ""));
	}
}
