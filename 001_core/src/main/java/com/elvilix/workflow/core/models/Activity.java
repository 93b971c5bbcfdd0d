/*
 * Holds one step of a workflow run as fields filled through setters, from which setKey and
 * setStatus derive the lookup key, the sort key and the state flags. setKey reads job,
 * machineLabel, date, id and order, so it must run after those are set, or the keys reflect stale
 * values. Time fields are strings that the formatted getters parse on each call. When a time is
 * missing or not a number, those getters return an empty string, so steps that have not finished
 * display without extra checks.
 */
package com.elvilix.workflow.core.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * One step of a running workflow, as reported by the server's udpList feed. Times are epoch seconds.
 */
public class Activity
{
	/**
	 * Ten-digit, zero-padded form of order, set by setKey; it stays "" until setKey runs.
	 */
	public String sortkey = "";
	/**
	 * Identifies one step of one run on one machine label; it stays "" until setKey runs.
	 */
	public String hashkey = "";

	/**
	 * Position of the step in arrival order; it is only read by setKey to build sortkey.
	 */
	private int order;
	/**
	 * Bit set derived by setStatus, or replaced wholesale by setState.
	 */
	private int state;
	private boolean isPublic;
	private String id = "";
	private String status = "";
	private String result = "";
	private String activity = "";
	private String job = "";
	private String label = "";
	private String machine = "";
	private String machineLabel = "";
	private String step = "";
	private String user = "";
	private String date = "";
	private String kbServer = "";
	private String buildNumber = "";
	private String startTime = "";
	private String endTime = "";
	private Vector<String> dependencies = new Vector<String>();

	/**
	 * Sets the keys once the fields are read: one step of one run, kept in arrival order.
	 */
	public void setKey()
	{
		// Joins four fields with "|", for example job "nightly", machine label "m1", date "d" and
		// id "7" give "nightly|m1|d|7"; a "|" inside a field can make two different steps share a
		// key.
		hashkey = job + "|" + machineLabel + "|" + date + "|" + id;
		// Padding makes string order match numeric order for non-negative values: order 42 gives
		// "0000000042", which sorts before "0000000100".
		sortkey = String.format("%010d", order);
	}

	/**
	 * Sets status and result and derives the state bits: 1 completed, 2 successful, 4 failed, 8 running,
	 * 16 pending, 32 dependency in error, 64 skipped, 256 paused, 512 canceled, 2048 terminated.
	 */
	public void setStatus(String status, String result)
	{
		this.status = status;
		this.result = result;
		// Status must not be null. Result must not be null when status is "Completed" or "Not
		// Run", since only those branches read it. A completed step whose result is neither
		// successful nor failed gets state 1, and a not-run step whose result starts with "Dep In
		// Error" gets 33.
		if (status.equals("Completed"))
			state = 1 | (result.equals("Successful") ? 2 : result.equals("Failed") ? 4 : 0);
		else if (status.equals("Running"))
			state = 8;
		else if (status.equals("Pending"))
			state = 16;
		else if (status.equals("Not Run"))
			state = result.startsWith("Dep In Error") ? 1 | 32 : 64;
		else if (status.equals("Paused"))
			state = 256;
		else if (status.equals("Canceled"))
			state = 512;
		else if (status.equals("Terminated"))
			state = 2048;
		else
			state = 0;
	}

	public String getStatus()
	{
		return status;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Overwrites the derived bits without changing status or result, so the three can then
	 * disagree.
	 */
	public void setState(int state)
	{
		this.state = state;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public String getActivity()
	{
		return activity;
	}

	public void setActivity(String activity)
	{
		this.activity = activity;
	}

	public String getJob()
	{
		return job;
	}

	public void setJob(String job)
	{
		this.job = job;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getMachine()
	{
		return machine;
	}

	public void setMachine(String machine)
	{
		this.machine = machine;
	}

	public String getMachineLabel()
	{
		return machineLabel;
	}

	public void setMachineLabel(String machineLabel)
	{
		this.machineLabel = machineLabel;
	}

	public String getStep()
	{
		return step;
	}

	public void setStep(String step)
	{
		this.step = step;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setTarget(String target)
	{
	}

	public boolean isPublic()
	{
		return isPublic;
	}

	public void setPublic(boolean isPublic)
	{
		this.isPublic = isPublic;
	}

	public String getKbServer()
	{
		return kbServer;
	}

	public void setKbServer(String kbServer)
	{
		this.kbServer = kbServer;
	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber)
	{
		this.buildNumber = buildNumber;
	}

	public void addActivityDependency(String dependency)
	{
		dependencies.addElement(dependency);
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getFormattedStartTime()
	{
		return formatTime(startTime);
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public String getFormattedEndTime()
	{
		return formatTime(endTime);
	}

	/**
	 * Seconds from start to end, or "" until both are known.
	 */
	public String getElapsedTime()
	{
		try {
			// Both times must parse as longs; an empty default or a non-numeric value yields "".
			// For example, start 1000 and end 4725 give "3725".
			return String.valueOf(Long.parseLong(endTime) - Long.parseLong(startTime));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	public String getFormattedElapsedTime()
	{
		String elapsed = getElapsedTime();
		if (elapsed.length() == 0)
			return "";
		long s = Long.parseLong(elapsed);
		// For 3725 seconds this gives 3725/3600 = 1, 125/60 = 2, 3725%60 = 5, which is "01:02:05".
		// Hours are not wrapped at 24, so 90000 seconds gives "25:00:00".
		return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
	}

	private static String formatTime(String seconds)
	{
		try {
			// Seconds are multiplied by 1000 to get the milliseconds that Date expects, then
			// formatted in the JVM's default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(seconds) * 1000));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
