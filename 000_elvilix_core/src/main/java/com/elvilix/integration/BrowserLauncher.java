package com.elvilix.integration;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the system's browser (xdg-open on Linux, where AWT and SWT should not share the display).
 */
public class BrowserLauncher {

	public static void openURL(String url) throws Exception {
		if (System.getProperty("os.name").toLowerCase().contains("linux"))
			new ProcessBuilder("xdg-open", url).start();
		else
			Desktop.getDesktop().browse(new URI(url));
	}
}
