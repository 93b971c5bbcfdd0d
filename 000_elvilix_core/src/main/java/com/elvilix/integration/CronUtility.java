package com.elvilix.integration;

import java.text.ParseException;

/**
 * Checks a Quartz-style cron expression: seconds, minutes, hours, day of month, month, day of week
 * and an optional year. Each field is "*", a list of values or ranges, each with an optional "/step";
 * "?" stands in exactly one of day of month and day of week.
 */
public class CronUtility {

	private static final String[] FIELDS = { "Seconds", "Minutes", "Hours", "Day-of-Month", "Month", "Day-of-Week", "Year" };
	private static final int[] MIN = { 0, 0, 0, 1, 1, 1, 1970 };
	private static final int[] MAX = { 59, 59, 23, 31, 12, 7, 2199 };
	private static final String MONTHS = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";
	private static final String DAYS = "SUNMONTUEWEDTHUFRISAT";

	public void setCronExpression(String cronExpression) throws ParseException {
		String[] fields = cronExpression.trim().toUpperCase().split("\\s+");
		if (fields.length < 6 || fields.length > 7)
			throw new ParseException("A cron expression has 6 or 7 fields, not " + fields.length + ".", 0);
		for (int i = 0; i < fields.length; i++)
			checkField(i, fields[i]);
		if (fields[3].equals("?") == fields[5].equals("?"))
			throw new ParseException("'?' must be given for exactly one of Day-of-Month and Day-of-Week.", 0);
	}

	private void checkField(int i, String field) throws ParseException {
		if (field.equals("?")) {
			if (i == 3 || i == 5)
				return;
			throw new ParseException("'?' can only be given for Day-of-Month or Day-of-Week.", 0);
		}
		for (String part : field.split(",", -1)) {
			String[] step = part.split("/", -1);
			if (step.length > 2 || (step.length == 2 && !step[1].matches("[1-9]\\d*")))
				throw new ParseException("Invalid step in the " + FIELDS[i] + " field: " + part, 0);
			if (step[0].equals("*"))
				continue;
			String[] range = step[0].split("-", -1);
			if (range.length > 2)
				throw new ParseException("Invalid range in the " + FIELDS[i] + " field: " + part, 0);
			for (String value : range)
				checkValue(i, value);
		}
	}

	private void checkValue(int i, String value) throws ParseException {
		if ((i == 4 && value.length() == 3 && MONTHS.indexOf(value) % 3 == 0)
				|| (i == 5 && value.length() == 3 && DAYS.indexOf(value) % 3 == 0))
			return;
		if (!value.matches("\\d{1,4}") || Integer.parseInt(value) < MIN[i] || Integer.parseInt(value) > MAX[i])
			throw new ParseException("The " + FIELDS[i] + " value \"" + value + "\" is not between " + MIN[i] + " and " + MAX[i] + ".", 0);
	}
}
