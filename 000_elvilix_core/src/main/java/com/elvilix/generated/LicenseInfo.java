package com.elvilix.generated;

/**
 * Licence data of the Knowledge Base server. Uss is the Deploy+ expiry date, "MM/dd/yyyy".
 */
public class LicenseInfo {

	public String Uss;

	public String getUss() {
		return Uss;
	}
}
