package com.elvilix.generated;

/**
 * A build machine or pool known to the server; the local machine is "My Computer".
 */
public class BuildMachine {

	public String Name;
	public String OSType;
	public boolean localMode;

	public String getName() {
		return Name;
	}

	public String getOSType() {
		return OSType;
	}

	public boolean isLocalMode() {
		return localMode;
	}
}
