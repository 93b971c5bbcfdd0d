/*
 * Carries a workflow's continuous-integration settings as plain public fields, with no methods.
 */
package com.elvilix.generated;

/**
 * The continuous-integration definition of a workflow.
 */
public class ContinuousIntegration {

	public String WorkflowName;
	public String Machine;
	public String PublicBuild;
	public String Owner;
	public String Adapter;
	public String Type;
	public String CIType;
	public String CIMinutes;
	public String SourceFilter;
	public String BuildDirectory;
	public String Command;
	public String[] CommandPatterns;
}
