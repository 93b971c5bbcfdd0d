/*
 * Contract for objects whose build directory can be set, read with optional validation, and
 * checked on its own.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.exceptions.EditCheckException;

public interface IBuildDirValidator {
	public void setBuildDir(String buildDir) throws EditCheckException;

	public String getBuildDir(boolean editCheck) throws EditCheckException;

	public String editCheckBuildDir(String buildDir) throws EditCheckException;
}
