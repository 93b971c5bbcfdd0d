/*
 * Plugin lifecycle for the workflow core bundle. On start it creates one WorkflowDataManager bound
 * to the current session, either connects it to the build manager server or marks it as
 * unconnected depending on whether the session has a KB server connection, then constructs a
 * WorkflowExecutionManager. On stop it ends the manager's UDP threads. The static log helpers
 * write through getDefault(), so they depend on the instance the constructor registers.
 */
package com.elvilix.workflow.core;

import com.elvilix.core.SessionManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

    public final static String PLUGIN_ID = "com.elvilix.workflow.core"; //$NON-NLS-1$

	/**
	 * Set by the constructor and cleared in stop; getDefault and every log helper read it.
	 */
	private static Activator plugin;
	private WorkflowDataManager workflowDataManager;
	
	public Activator() {
        super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The null check stops a repeated start from replacing a manager that is still running.
		if (workflowDataManager == null) {
			workflowDataManager = new WorkflowDataManager(SessionManager.getSession());
			if (SessionManager.getSession().establishedKBServerConnection()) {
				workflowDataManager.connectToBuildManagerServer();
			} else {
				workflowDataManager.buildManagerServerNoConnect();
			}
			// Only constructed here; no reference to the instance is kept.
			new WorkflowExecutionManager();
		}
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		if (workflowDataManager != null) {
			// The UDP threads are stopped before the reference is dropped, so they do not outlive
			// the plugin.
			workflowDataManager.killUDPThreads();
			workflowDataManager = null;
		}
        super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(String msg) {
		log(msg, IStatus.INFO);
	}
	
	public static void log(String msg, int severity) {
		log(msg, severity, null);
	}
	
	public static void log(String msg, int severity, Exception e) {
		// The severity value serves as both the status severity and the status code.
		getDefault().getLog().log(new Status(severity, getDefault().getBundle().getSymbolicName(), severity, msg, e));
	}
	
}
