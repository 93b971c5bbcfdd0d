/*
 * Plain mutable holder for a task's description, owner, completion flag and percent complete,
 * defaulting to not completed, owner "?" and zero percent; the setters store values unchecked, so
 * null text or out-of-range percentages pass through.
 */
package com.elvilix.workflow.ui.views;

public class ExampleTask {
	private boolean completed = false;

	private String description = "";

	private String owner = "?";

	private int percentComplete = 0;

	public ExampleTask(String description) {
		setDescription(description);
	}

	public boolean isCompleted() {
		return completed;
	}

	public String getDescription() {
		return description;
	}

	public String getOwner() {
		return owner;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}
}
