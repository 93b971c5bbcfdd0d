/*
 * Wraps one build history record as an Eclipse editor input, copying its build number, result, log
 * label, start time, duration and public flag in the constructor and naming it after the workflow.
 * The start time string is split at its first space into a date part and a time part for display.
 * getDateTime returns it with colons turned into underscores, in line with the underscore time
 * pattern of dateFormatter. exists is false and no persistable element is given, so the workbench
 * does not restore this input.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.models.DataParent;
import com.elvilix.core.models.LlHistory;
import com.elvilix.generated.History;
import com.elvilix.workflow.core.IWorkflowConstants;

import java.text.SimpleDateFormat;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class HistoryWrapper extends DataParent implements IEditorInput, IWorkflowConstants {

	public static final String SUCCESS_LBL = "Successful";
	public static final String FAILED_LBL = "Failed";

	public final static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");

	private String buildNumber;
	private String result;
	private String WorkflowName;
	private String startTime;
	private String formattedStartTime;
	private String duration;
	private History history;
	public boolean isPublicBuildJob;
	public String Owner;
	public String DateTime;
	public String LogLabel;

	public HistoryWrapper(String WorkflowName, DataParent parent, LlHistory h) {
		// The node key joins the build number and the start time with a space.
		super(parent, h.BuildNumber + " " + h.StartTime);

		history = h;
		setLogLabel(h.LogLabel);
		setBuildNumber(h.BuildNumber);
		setResult(h.Results);
		setStartTime(h.StartTime);
		// DateTime holds the same raw start time; Owner is not set here and stays null until
		// setOwner is called.
		setDateTime(h.StartTime);
		setDuration(h.Duration);
		isPublicBuildJob = h.PublicBuildJob;

		setWorkflowName(WorkflowName);

	}

	@Override
	public boolean exists() {

		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {

		return null;
	}

	@Override
	public IPersistableElement getPersistable() {

		return null;
	}

	@Override
	public String getToolTipText() {

		return "here";
	}

	/**
	 * Returns everything after the first space; with no space, indexOf gives -1 and the whole
	 * string comes back.
	 */
	public String getStartTime() {
		if (startTime != null && startTime.length() > 0)
			return startTime.substring(startTime.indexOf(' ') + 1);

		return "";
	}

	public String getStartDate() {

		// Needs a space in any non-empty start time, since an indexOf result of -1 would make this
		// substring fail.
		if (startTime != null && startTime.length() > 0)
			return startTime.substring(0, startTime.indexOf(' '));

		return "";
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLogLabel() {
		return LogLabel;
	}

	public void setLogLabel(String LogLabel) {
		this.LogLabel = LogLabel;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String b) {
		buildNumber = b;
	}

	@Override
	public String getName() {

		// A build number takes priority, giving "Nightly - 42"; without one the name is "Nightly @
		// " plus the time part of the start time.
		if (buildNumber != null && !buildNumber.equals(""))
			return WorkflowName + " - " + buildNumber;

		return WorkflowName + " @ " + getStartTime();
	}

	public String getDateTime() {
		// Expects DateTime to be set, as the constructor does; every colon becomes an underscore.
		return DateTime.replace(':', '_');
	}

	public void setDateTime(String DateTime) {
		this.DateTime = DateTime;
	}

	public boolean isPublicBuildJob() {
		return isPublicBuildJob;
	}

	public void setPublicBuildJob(boolean isPublicBuildJob) {
		this.isPublicBuildJob = isPublicBuildJob;
	}

	public String getOwner() {
		return Owner;
	}

	public void setOwner(String owner) {
		Owner = owner;
	}

	public String getWorkflowName() {
		return WorkflowName;
	}

	public void setWorkflowName(String WorkflowName) {
		this.WorkflowName = WorkflowName;
	}

}
