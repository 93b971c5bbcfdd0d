/*
 * Eclipse plug-in activator that stores its instance in a static field when the platform
 * constructs it. This lets the static log methods write to the bundle's log, using the severity as
 * the status code too.
 */
package com.elvilix.workflow.ui;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public Activator() {
		super();
		plugin = this;
	}

	public static Activator getInstance() {
		return plugin;
	}

	public static void log(String msg, int severity) {
		log(msg, severity, null);
	}

	public static void log(String msg, int severity, Exception e) {
		getInstance().getLog().log(new Status(severity, getInstance().getBundle().getSymbolicName(), severity, msg, e));
	}
}
