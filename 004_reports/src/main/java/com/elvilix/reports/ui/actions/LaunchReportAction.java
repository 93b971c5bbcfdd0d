/*
 * Action that builds a display-log URL on the session's HTML server for the LogWrapper given
 * through setInput and opens it in a browser. setInput must be called before run.
 */
package com.elvilix.reports.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.integration.BrowserLauncher;
import com.elvilix.reports.core.models.LogWrapper;

import java.net.URLEncoder;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Opens a log kept on the KB server in the system's browser.
 */
public class LaunchReportAction {

	private LogWrapper input;

	public LaunchReportAction() {
	}

	/**
	 * The viewer argument is ignored; this behaves like the no-argument constructor.
	 */
	public LaunchReportAction(StructuredViewer viewer) {
	}

	public void setInput(LogWrapper input) {
		this.input = input;
	}

	public void run() {
		SessionManager session = SessionManager.getSession();
		try {
			// Public logs are requested under the user name "public", and private ones under the
			// session's user.
			String userName = input.isPublic() ? "public" : session.getUserName();
			BrowserLauncher.openURL(session.getHtmlServer() + "/OMDisplayLog?BuildJobName="
					+ URLEncoder.encode(input.getWorkflowName(), "UTF-8") + "&LogFile=" + URLEncoder.encode(input.getName(), "UTF-8")
					+ "&UserName=" + URLEncoder.encode(userName, "UTF-8") + "&PublicBuildJob=" + input.isPublic());
		} catch (Exception e) {
			// Any failure, including encoding or the browser launch, is reported in an error
			// dialog rather than thrown.
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Log", "Could not open the log " + input.getName() + ": " + e.getMessage());
		}
	}
}
