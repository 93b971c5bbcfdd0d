package com.elvilix.integration;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.LlHistory;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.HistoryTabs;
import com.elvilix.generated.LicenseInfo;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.TaskList;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The client of the Knowledge Base server. Each call is one HTTP request to
 * {htmlServer}/kbs/{operation}?user={userName}&..., the objects sent (POST body) and
 * received travel as java.beans XML; a failure comes back as a non-200 status with its message.
 * Private data is that of the user; public data is shared by name.
 */
public class OMClient {

	private final String htmlServer;
	private final String userName;

	public OMClient(String htmlServer, String userName) {
		this.htmlServer = htmlServer;
		this.userName = userName;
	}

	public String getHTMLServer() {
		return htmlServer;
	}

	/**
	 * The names of the server's build machines and pools.
	 */
	public String[] getPoolNames() throws ServerInterfaceException {
		BuildMachine[] machines = getBuildMachines();
		String[] names = new String[machines.length];
		for (int i = 0; i < machines.length; i++)
			names[i] = machines[i].getName();
		return names;
	}

	public BuildMachine[] getBuildMachines() throws ServerInterfaceException {
		return (BuildMachine[]) call("getBuildMachines", null);
	}

	public ActivityDescriptor[] getActivityDescriptors() throws ServerInterfaceException {
		return (ActivityDescriptor[]) call("getActivityDescriptors", null);
	}

	/**
	 * @param kind "private" (the user's workflows), "public" (public workflows), "deploy" or "workflow" (services)
	 */
	public String[] getJobNames(String kind) throws ServerInterfaceException {
		return (String[]) call("getJobNames", null, "kind", kind);
	}

	public TaskList getTaskList(String name, boolean isPublic) throws ServerInterfaceException {
		return (TaskList) call("getTaskList", null, "name", name, "public", isPublic);
	}

	/**
	 * Saves the list under its name; a non-empty original name or public flag that differs removes the old record.
	 */
	public void saveTaskList(TaskList tl, String originalName, String originalPublicBuild) throws ServerInterfaceException {
		call("saveTaskList", tl, "originalName", originalName, "originalPublicBuild", originalPublicBuild);
	}

	public void deleteTaskList(TaskList tl) throws ServerInterfaceException {
		call("deleteTaskList", tl);
	}

	public Schedule getSchedule(String name, boolean isPublic) throws ServerInterfaceException {
		return (Schedule) call("getSchedule", null, "name", name, "public", isPublic);
	}

	public void saveSchedule(Schedule schedule) throws ServerInterfaceException {
		call("saveSchedule", schedule);
	}

	public void deleteSchedule(String name, boolean isPublic) throws ServerInterfaceException {
		call("deleteSchedule", null, "name", name, "public", isPublic);
	}

	public ContinuousIntegration getContinuousIntegration(String workflowName, boolean isPublic) throws ServerInterfaceException {
		return (ContinuousIntegration) call("getContinuousIntegration", null, "name", workflowName, "public", isPublic);
	}

	public void saveContinuousIntegration(ContinuousIntegration ci, String originalName, String originalPublicBuild)
			throws ServerInterfaceException {
		call("saveContinuousIntegration", ci, "originalName", originalName, "originalPublicBuild", originalPublicBuild);
	}

	public void delete(ContinuousIntegration ci) throws ServerInterfaceException {
		call("deleteContinuousIntegration", ci);
	}

	public LlHistory[] getHistory(String name, boolean isPublic) throws ServerInterfaceException {
		return (LlHistory[]) call("getHistory", null, "name", name, "public", isPublic);
	}

	public HistoryTabs getHistoryTabs(String logLabel, boolean isPublic, String dateTime) throws ServerInterfaceException {
		return (HistoryTabs) call("getHistoryTabs", null, "name", logLabel, "public", isPublic, "date", dateTime);
	}

	public String[] getMyWorkflows() throws ServerInterfaceException {
		return (String[]) call("getMyWorkflows", null);
	}

	public void setMyWorkflows(String[] names) throws ServerInterfaceException {
		call("setMyWorkflows", names);
	}

	/**
	 * Workflow name to its log file names, "{name with '/' as '_'}-{machine}-{yyyy-MM-dd HH_mm_ss}.xml".
	 */
	public Hashtable getLogs(boolean isPublic) throws ServerInterfaceException {
		return (Hashtable) call("getLogs", null, "public", isPublic);
	}

	/**
	 * The security labels the user may read: "public|{name}" for each public workflow.
	 */
	public Object[] getReadSecurity(int objectType) throws ServerInterfaceException {
		return (Object[]) call("getReadSecurity", null);
	}

	public boolean getDeleteSecurity(int objectType, String name) {
		try {
			return (Boolean) call("getDeleteSecurity", null, "name", name);
		} catch (ServerInterfaceException e) {
			return false;
		}
	}

	public LicenseInfo getLicenseInfo() throws DataException {
		try {
			return (LicenseInfo) call("getLicenseInfo", null);
		} catch (ServerInterfaceException e) {
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Asks the server to run the list, on one machine or (machineName null) on every machine marked to execute.
	 * @return the log date and the build number, e.g. "[3]", of the run
	 */
	public String[] execute(TaskList tl, String machineName, String date, String buildDir) throws ServerInterfaceException {
		return (String[]) call("execute", tl, "machine", machineName, "date", date, "buildDir", buildDir);
	}

	private Object call(String operation, Object body, Object... params) throws ServerInterfaceException {
		try {
			StringBuilder url = new StringBuilder(htmlServer).append("/kbs/").append(operation).append("?user=").append(encode(userName));
			for (int i = 0; i < params.length; i += 2)
				url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			if (body != null) {
				conn.setDoOutput(true);
				XMLEncoder encoder = new XMLEncoder(conn.getOutputStream());
				encoder.writeObject(body);
				encoder.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				InputStream error = conn.getErrorStream();
				throw new ServerInterfaceException(error == null ? conn.getResponseMessage() : new String(error.readAllBytes(), StandardCharsets.UTF_8));
			}
			XMLDecoder decoder = new XMLDecoder(conn.getInputStream(), null, null, OMClient.class.getClassLoader());
			Object result = decoder.readObject();
			decoder.close();
			return result;
		} catch (IOException e) {
			throw new ServerInterfaceException("The Knowledge Base server at " + htmlServer + " could not be reached: " + e.getMessage());
		}
	}

	private static String encode(Object value) {
		return URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
	}
}
