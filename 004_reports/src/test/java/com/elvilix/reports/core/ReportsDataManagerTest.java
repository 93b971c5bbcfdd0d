/*
 * Checks, against a KB server started on a free local port with a new temporary data folder, that
 * runs of two workflows leave logs that the reports data manager lists, that a workflow logs
 * filter selects just the one log of its own workflow, and that deleting one workflow's reports
 * keeps the other workflow's. Each test gets its own server, which is started and connected as
 * user tester before the test and stopped after it.
 */
package com.elvilix.reports.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvilix.core.SessionManager;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.TaskList;
import com.elvilix.kbserver.KBServer;
import com.elvilix.reports.core.models.LogWrapper;
import com.elvilix.reports.ui.filters.WorkflowLogsFilter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReportsDataManagerTest {

	private KBServer server;

	@Before
	public void startServer() throws Exception {
		int port;
		// Port 0 lets the system choose a free port, and the socket is closed again so that the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = KBServer.start(port, Files.createTempDirectory("kbserver").toFile());
		assertTrue(new SessionManager("http://localhost:" + port + "/elvilix", "tester").connect());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void logsOfARunAreListedAndDeleted() throws Exception {
		run("nightly");
		run("other");
		ReportsDataManager rdm = ReportsDataManager.getInstance();
		assertTrue(rdm.hasReports("nightly"));

		WorkflowLogsFilter filter = new WorkflowLogsFilter("nightly");
		int shown = 0;
		for (LogWrapper log : rdm.getLogs(true)) {
			if (filter.select(null, null, log)) {
				shown++;
				// The selected log must be the nightly run on My Computer, the one machine that
				// run sets up.
				assertTrue(log.getName().startsWith("nightly-My Computer-"));
			}
		}
		assertEquals(1, shown);

		rdm.deleteAllReportsWrappers("nightly");
		assertFalse(rdm.hasReports("nightly"));
		assertTrue(rdm.hasReports("other"));
	}

	private void run(String name) throws Exception {
		MachineInfo machine = new MachineInfo();
		machine.MachineName = "My Computer";
		machine.execute = true;
		TaskList taskList = new TaskList();
		taskList.Name = name;
		taskList.Owner = "tester";
		taskList.PublicBuild = "n";
		taskList.MachineInfos = new MachineInfo[] { machine };
		SessionManager.getSession().getBuildJobAdapter().ExecuteBuildJob(taskList, false, false, null);
	}
}
