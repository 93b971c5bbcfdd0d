/*
 * Builds and holds a user's session: the constructor creates one OMClient, shares it between a
 * DataManager and a BuildJobAdapter, and registers itself as the static session. connect() must
 * run before establishedKBServerConnection() can report true. Icons under /icons are loaded
 * through a shared registry.
 */
package com.elvilix.core;

import com.elvilix.integration.BuildJobAdapter;
import com.elvilix.integration.OMClient;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * The user's session with the Knowledge Base server: the server client, the data manager and the core icons.
 */
public class SessionManager {

	/**
	 * The most recently constructed manager; null until the first constructor call.
	 */
	private static SessionManager session;
	private static ImageRegistry imageRegistry;

	private String htmlServer;
	private String userName;
	private OMClient omClient;
	private DataManager dataManager;
	private BuildJobAdapter buildJobAdapter;
	private boolean connected;

	public SessionManager(String htmlServer, String userName) {
		this.htmlServer = htmlServer;
		this.userName = userName;
		omClient = new OMClient(htmlServer, userName);
		dataManager = new DataManager(omClient);
		buildJobAdapter = new BuildJobAdapter(omClient);
		session = this;
	}

	public static SessionManager getSession() {
		return session;
	}

	/**
	 * Asks the server once; the answer is kept for establishedKBServerConnection().
	 */
	public boolean connect() {
		// Any exception from the probe marks the session disconnected; the flag changes only when
		// connect() runs again.
		try {
			omClient.getPoolNames();
			connected = true;
		} catch (Exception e) {
			connected = false;
		}
		return connected;
	}

	public boolean establishedKBServerConnection() {
		return connected;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public OMClient getOmClient() {
		return omClient;
	}

	public OMClient getOMServerInterface() {
		return omClient;
	}

	public BuildJobAdapter getBuildJobAdapter() {
		return buildJobAdapter;
	}

	public String getHtmlServer() {
		return htmlServer;
	}

	public String getUserName() {
		return userName;
	}

	public static ImageDescriptor getImageDescriptor(String key) {
		return ImageDescriptor.createFromURL(SessionManager.class.getResource("/icons/" + key)); //$NON-NLS-1$
	}

	public static Image getImage(String key) {
		// Created on first use; the no-arg ImageRegistry needs a Display in the calling thread, so
		// the first call must come from the UI thread.
		if (imageRegistry == null)
			imageRegistry = new ImageRegistry();
		Image image = imageRegistry.get(key);
		// A key such as "run.gif" resolves to /icons/run.gif; the descriptor is registered once
		// and the registry keeps the Image for later calls.
		if (image == null) {
			imageRegistry.put(key, getImageDescriptor(key));
			image = imageRegistry.get(key);
		}
		return image;
	}
}
