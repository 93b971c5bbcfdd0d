/*
 * Holds a dependency on one activity result of a machine, named as "machine&&activity&&result",
 * and links it to the task wrapper of that activity. The task wrapper is found under the parent's
 * own parent, which must be a MachineInfoWrapper.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.models.DataParent;

public class TaskDependencyWrapper extends DataParent {

	private String machine;
	private String activity;
	private String result;
	public TaskWrapper taskWrapperMap;
	
	public TaskDependencyWrapper(DataParent parent, String name) {
		super(parent, name);

		// name has the form machine&&activity&&result
		String[] mar = name.split("&&");
		machine = mar[0];
		activity = mar[1];
		result = mar[2];
		// The lookup runs only here, so a later setActivity does not change the linked task
		// wrapper.
		taskWrapperMap = (TaskWrapper) ((MachineInfoWrapper) parent.getParent()).getChildNamed(activity);
	}
	
	public TaskDependencyWrapper(DataParent parent, String mch, String act, String res) {
		super(parent, mch + "&&" + act + "&&" + res);
		
		machine = mch;
		activity = act;
		result = res;
		taskWrapperMap = (TaskWrapper) ((MachineInfoWrapper) parent.getParent()).getChildNamed(activity);
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}
	
	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public TaskWrapper getTaskWrapperMapping() {
		return taskWrapperMap;
	}

	/**
	 * Built from the current fields, so after a setter it can differ from the name given to the
	 * constructor.
	 */
	public String getDepString() {
		return getMachine() + "&&" + getActivity() + "&&" + getResult();
	}

}
