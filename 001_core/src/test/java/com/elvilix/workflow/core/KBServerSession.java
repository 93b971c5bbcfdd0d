package com.elvilix.workflow.core;

import com.elvilix.core.SessionManager;
import com.elvilix.kbserver.KBServer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The KB server stand-in started in-process, a session of user "tester" connected to it, and the workflow core
 * plug-in started on that session as the workbench starts it.
 */
public class KBServerSession extends ExternalResource {

	public static final String USER = "tester";

	private KBServer server;
	private Activator activator;

	protected void before() throws Throwable {
		int port;
		// Port 0 lets the system choose a free port; the socket is closed so that the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = KBServer.start(port, Files.createTempDirectory("kbserver").toFile());
		// The session is connected first, so that the plug-in starts on a connected session.
		new SessionManager("http://localhost:" + port + "/elvilix", USER).connect();
		activator = new Activator();
		activator.start(context());
	}

	protected void after() {
		try {
			// The plug-in stops while the server can still be reached. after() cannot throw
			// checked exceptions, hence the wrap.
			activator.stop(context());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.stop();
	}

	/** A bundle context of the plug-in, for Plugin.start outside OSGi: the bundle answers its name only. */
	private static BundleContext context() {
		// Methods other than these answer null. hashCode and equals answer 0 and identity, so the
		// proxy can be used as a key.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(KBServerSession.class.getClassLoader(), new Class[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getSymbolicName") ? Activator.PLUGIN_ID //$NON-NLS-1$
						: method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null); //$NON-NLS-1$ //$NON-NLS-2$
		return (BundleContext) Proxy.newProxyInstance(KBServerSession.class.getClassLoader(), new Class[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null); //$NON-NLS-1$
	}
}
