package com.elvilix.generated;

/**
 * The report pages of a past run: tab titles and the URLs shown in them.
 */
public class HistoryTabs {

	public String[] TabNames;
	public String[] URLNames;
}
