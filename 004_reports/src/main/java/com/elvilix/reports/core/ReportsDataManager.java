package com.elvilix.reports.core;

import com.elvilix.core.DataManager;
import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.reports.core.models.LogWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The workflow logs kept on the KB server: the user's private logs and the public ones.
 */
public class ReportsDataManager {

	private static ReportsDataManager instance;

	/**
	 * Returns null while there is no connection to the KB server.
	 */
	public static ReportsDataManager getInstance() {
		if (!SessionManager.getSession().establishedKBServerConnection())
			return null;
		if (instance == null)
			instance = new ReportsDataManager();
		return instance;
	}

	public LogWrapper[] getLogs(boolean forceReload) throws DataException {
		DataManager dataManager = SessionManager.getSession().getDataManager();
		List<LogWrapper> logs = new ArrayList<LogWrapper>();
		addLogs(logs, dataManager.getPrivateLogs(forceReload), false);
		addLogs(logs, dataManager.getPublicLogs(forceReload), true);
		return logs.toArray(new LogWrapper[logs.size()]);
	}

	private void addLogs(List<LogWrapper> logs, Hashtable jobs, boolean isPublic) {
		if (jobs == null)
			return;
		for (Object jobName : jobs.keySet()) {
			for (String logName : (String[]) jobs.get(jobName))
				logs.add(new LogWrapper(null, logName, (String) jobName, isPublic));
		}
	}

	public boolean hasReports(String workflowName) throws DataException {
		for (LogWrapper log : getLogs(true)) {
			if (log.getWorkflowName().equals(workflowName))
				return true;
		}
		return false;
	}

	/**
	 * Deletes the workflow's logs on the KB server: the user's private ones and the public ones.
	 */
	public void deleteAllReportsWrappers(String workflowName) throws DataException {
		SessionManager session = SessionManager.getSession();
		try {
			String url = session.getHtmlServer() + "/reports/deleteLogs.jsp?wf=" + URLEncoder.encode(workflowName, "UTF-8")
					+ "&owner=" + URLEncoder.encode(session.getUserName(), "UTF-8");
			InputStream in = new URL(url).openStream();
			in.close();
		} catch (IOException e) {
			throw new DataException("Could not delete the logs of " + workflowName + ": " + e.getMessage());
		}
	}
}
