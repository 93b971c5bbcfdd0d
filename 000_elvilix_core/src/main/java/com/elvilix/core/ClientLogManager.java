package com.elvilix.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the client's debug messages to client.log in the log directory.
 */
public class ClientLogManager {

	private String logDirectory;

	public ClientLogManager(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	public void printDebug(String className, String methodName, String message) {
		File dir = new File(logDirectory);
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "client.log"), true))) { //$NON-NLS-1$
			out.println(new Date() + " DEBUG " + className + "." + methodName + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IOException e) {
		}
	}
}
