/*
 * Serves Knowledge Base reads and writes for one session through an OMClient. Reads pass through
 * get(), which keys each answer by kind and arguments and keeps it in one map. Writes pass through
 * change(), which empties that map first. Every server call goes through send(), which turns
 * ServerInterfaceException into DataException. Cached reads and writes synchronize on the manager,
 * so only one of their server calls runs at a time.
 */
package com.elvilix.core;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.LlHistory;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.HistoryTabs;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.OMClient;
import com.elvilix.integration.ServerInterfaceException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Knowledge Base data of the session, through the OMClient. Names, lists, schedules, CI definitions,
 * activity types, machines and "My Workflows" are kept until a forced reload or a change; reloading a name
 * list drops everything kept. History and logs change with every run and are always asked for.
 */
public class DataManager {

	/**
	 * A server call run by send(), so every call reports failures the same way; calls with no
	 * result return null.
	 */
	private interface Request {
		Object send() throws ServerInterfaceException;
	}

	private final OMClient client;
	/**
	 * Answers are keyed by a kind prefix and the call's arguments, e.g. "tasklist|true|Nightly"
	 * for the public list Nightly, so lists, schedules and CI definitions of the same name do not
	 * collide.
	 */
	private final Map<String, Object> cache = new HashMap<String, Object>();

	public DataManager(OMClient client) {
		this.client = client;
	}

	/**
	 * Wraps ServerInterfaceException in a DataException that carries only its message, so callers
	 * handle a single exception type.
	 */
	private static Object send(Request request) throws DataException {
		try {
			return request.send();
		} catch (ServerInterfaceException e) {
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Asks the server only when the key is absent or a reload is forced. A null answer is stored
	 * too, so containsKey stays true and that key is not asked again until a reload or a change.
	 * The lock is held during the server call, so concurrent readers wait for it.
	 */
	private synchronized Object get(String key, boolean forceReload, Request request) throws DataException {
		if (forceReload || !cache.containsKey(key))
			cache.put(key, send(request));
		return cache.get(key);
	}

	/**
	 * Clears the whole cache before sending, so even when the request fails, every later get asks
	 * the server again rather than return data the change may have made stale.
	 */
	private synchronized void change(Request request) throws DataException {
		cache.clear();
		send(request);
	}

	/**
	 * A forced reload clears all cached answers, then reads the list with forceReload false
	 * because the cleared cache already misses; the key is "names|" plus the kind, e.g.
	 * "names|deploy".
	 */
	private synchronized String[] getJobNames(String kind, boolean forceReload) throws DataException {
		if (forceReload)
			cache.clear();
		return (String[]) get("names|" + kind, false, () -> client.getJobNames(kind));
	}

	public String[] getPrivateJobNames(boolean forceReload) throws DataException {
		return getJobNames("private", forceReload);
	}

	public String[] getPublicJobNames(boolean forceReload) throws DataException {
		return getJobNames("public", forceReload);
	}

	public String[] getDeployServiceNames(boolean forceReload) throws DataException {
		return getJobNames("deploy", forceReload);
	}

	public String[] getWorkflowServiceNames(boolean forceReload) throws DataException {
		return getJobNames("workflow", forceReload);
	}

	public TaskList getTaskList(boolean forceReload, String name, boolean isPublic) throws DataException {
		return (TaskList) get("tasklist|" + isPublic + "|" + name, forceReload, () -> client.getTaskList(name, isPublic));
	}

	public void saveTaskList(TaskList tl, String originalName, String originalPublicBuild) throws DataException {
		change(() -> {
			client.saveTaskList(tl, originalName, originalPublicBuild);
			return null;
		});
	}

	public void deleteTaskList(TaskList tl) throws DataException {
		change(() -> {
			client.deleteTaskList(tl);
			return null;
		});
	}

	/**
	 * The schedule named by the list, or null if it has none.
	 */
	public Schedule getSchedule(TaskList tl) throws DataException {
		// No server call is made for a list without a schedule name; an empty name counts as none.
		if (tl.Schedule == null || tl.Schedule.length() == 0)
			return null;
		// Passes false, so a schedule is read once and read again only after a change or a forced
		// name-list reload clears the cache.
		return (Schedule) get("schedule|" + tl.isPublic() + "|" + tl.Schedule, false, () -> client.getSchedule(tl.Schedule, tl.isPublic()));
	}

	public void saveSchedule(Schedule schedule, int mode) throws DataException {
		change(() -> {
			client.saveSchedule(schedule);
			return null;
		});
	}

	/**
	 * Private schedules are the user's own, so owner is the session's user.
	 */
	public void deleteSchedule(boolean isPublic, String owner, String name) throws DataException {
		change(() -> {
			client.deleteSchedule(name, isPublic);
			return null;
		});
	}

	public ContinuousIntegration getContinuousIntegration(boolean forceReload, String workflowName, boolean isPublic) throws DataException {
		return (ContinuousIntegration) get("ci|" + isPublic + "|" + workflowName, forceReload,
				() -> client.getContinuousIntegration(workflowName, isPublic));
	}

	/**
	 * Saves the definition; originalName and originalPublicBuild identify the record it replaces.
	 */
	public void saveContinuousIntegration(ContinuousIntegration ci, String originalName, String originalMachine, String originalOwner,
			String originalPublicBuild) throws DataException {
		change(() -> {
			client.saveContinuousIntegration(ci, originalName, originalPublicBuild);
			return null;
		});
	}

	public ActivityDescriptor[] getActivityDescriptors(boolean reload) throws DataException {
		return (ActivityDescriptor[]) get("descriptors", reload, () -> client.getActivityDescriptors());
	}

	public BuildMachine[] getRemoteBuildMachines(boolean reload) throws DataException {
		return (BuildMachine[]) get("machines", reload, () -> client.getBuildMachines());
	}

	/**
	 * The machine the client runs on, "My Computer".
	 */
	public BuildMachine getLocalBuildMachine() {
		// Built locally on every call, never cached or asked of the server; OSType is the JVM's
		// os.name property.
		BuildMachine local = new BuildMachine();
		local.Name = "My Computer";
		local.OSType = System.getProperty("os.name");
		local.localMode = true;
		return local;
	}

	public String[] getMyWorkflows(boolean refresh) throws DataException {
		return (String[]) get("myworkflows", refresh, () -> client.getMyWorkflows());
	}

	public void setMyWorkflows(String[] names) throws DataException {
		change(() -> {
			client.setMyWorkflows(names);
			return null;
		});
	}

	public LlHistory[] getHistory(String workflowName, boolean isPublic) throws DataException {
		// History, like the tab and log reads below, goes through send() alone, neither cached nor
		// under the lock.
		return (LlHistory[]) send(() -> client.getHistory(workflowName, isPublic));
	}

	public HistoryTabs getHistoryTabs(String logLabel, boolean isPublic, String dateTime) throws DataException {
		return (HistoryTabs) send(() -> client.getHistoryTabs(logLabel, isPublic, dateTime));
	}

	public Hashtable getPrivateLogs(boolean reload) throws DataException {
		return (Hashtable) send(() -> client.getLogs(false));
	}

	public Hashtable getPublicLogs(boolean reload) throws DataException {
		return (Hashtable) send(() -> client.getLogs(true));
	}
}
