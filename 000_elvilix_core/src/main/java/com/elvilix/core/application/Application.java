/*
 * Starts the product: builds the session from the elvilix.kbserver.url and elvilix.user system
 * properties, probes the server, then runs the workbench until it closes, mapping a restart
 * request to EXIT_RESTART.
 */
package com.elvilix.core.application;

import com.elvilix.core.SessionManager;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The product's application: connects the session to the KB server given by the settings, then opens the workbench.
 */
public class Application implements IApplication {

	public static final String KBSERVER_URL = "elvilix.kbserver.url"; //$NON-NLS-1$
	public static final String USER = "elvilix.user"; //$NON-NLS-1$

	public Object start(IApplicationContext context) throws Exception {
		// The URL defaults to an empty string and the user to the JVM's user.name.
		SessionManager session = new SessionManager(System.getProperty(KBSERVER_URL, ""), //$NON-NLS-1$
				System.getProperty(USER, System.getProperty("user.name"))); //$NON-NLS-1$
		// Startup goes on whether or not the probe succeeds; the outcome is kept in the session.
		session.connect();
		Display display = PlatformUI.createDisplay();
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// Closing must happen on the UI thread; syncExec waits until it has run, and the dispose
		// check skips a display that is already gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
