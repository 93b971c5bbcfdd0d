package com.elvilix.generated;

/**
 * The schedule of a workflow, in cron fields; its name is the workflow's name.
 */
public class Schedule {

	public String Name;
	public String Owner;
	public String PublicBuild;
	public String minutes;
	public String hours;
	public String dates;
	public String months;
	public String days;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setOwner(String owner) {
		Owner = owner;
	}

	public void setPublicBuild(String publicBuild) {
		PublicBuild = publicBuild;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getDates() {
		return dates;
	}

	public void setDates(String dates) {
		this.dates = dates;
	}

	public String getMonths() {
		return months;
	}

	public void setMonths(String months) {
		this.months = months;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	/**
	 * The schedule as a Quartz cron expression: seconds, minutes, hours, day of month, month, day of week.
	 */
	public String getCronString() {
		return "0 " + minutes + " " + hours + " " + dates + " " + months + " " + days;
	}
}
