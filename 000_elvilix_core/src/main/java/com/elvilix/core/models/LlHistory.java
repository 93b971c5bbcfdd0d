package com.elvilix.core.models;

import com.elvilix.generated.History;

/**
 * One run of a workflow. StartTime is "yyyy-MM-dd HH:mm:ss".
 */
public class LlHistory extends History {

	public String BuildNumber;
	public String StartTime;
	public String LogLabel;
	public String Results;
	public String Duration;
	public boolean PublicBuildJob;
}
