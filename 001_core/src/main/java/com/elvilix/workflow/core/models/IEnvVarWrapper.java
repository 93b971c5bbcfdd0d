/*
 * Contract for model objects holding environment variables: add, set, remove and read them with
 * optional validation, and give their data parent.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.EnvVar;

public interface IEnvVarWrapper {
	public DataParent getEnvVarDataParent();

	public void setEnvVar(EnvVar envar);

	public void addEnvVar(EnvVar envar);

	public void removeEnvVar(EnvVar envar);

	public EnvVar[] getEnvVars(boolean editCheck) throws EditCheckException;
}
