/*
 * A polling thread that mirrors remote workflow activity into memory. Every 10000 ms, run fetches
 * udpList.jsp for records since the last server time, turns each pipe-separated line into an
 * Activity, merges it into actMap by key, and fires an ActivityEvent for new or changed entries.
 * updateList then rebuilds the public activities vector from actMap, newest first up to limit, in
 * ascending order. actMap is read and written under the instance lock, because removeActivity,
 * removeAll and getActivities can run on other threads.
 */
package com.elvilix.workflow.core;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.integration.OMClient;
import com.elvilix.workflow.core.models.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ActivityMgr extends Thread
{
	public class actComparator implements Comparator<Activity>
	{
		public int compare(Activity a, Activity b)
		{
			return a.sortkey.compareTo(b.sortkey);
		}
	}
	/**
	 * Rebuilt by updateList. Callers get this same vector, not a copy.
	 */
	public Vector<Activity> activities;
	HashMap<String,Activity> actMap;
	/**
	 * Nothing shown sets this, so the loop in run keeps going.
	 */
	private boolean die;
	private int order = 0;
	OMClient omClient = null;
	/**
	 * Set by getActivity and read right after it in processUDPArray; both run on the polling
	 * thread.
	 */
	private boolean newActivity;
	boolean activityChg = false;
	Long lastupdate = new Long(0);
	boolean adjTime = true;
	WorkflowDataManager wdm = WorkflowDataManager.getInstance();
	/**
	 * At most this many activities are listed. The monitor.limit system property overrides the
	 * default of 2500.
	 */
	int limit = 2500;
	actComparator actComp = new actComparator();
	String htmlServer = "";
	URL url = null;

	public ActivityMgr()
	{
		super();
		activities = new Vector<Activity>();
		actMap = new HashMap<String,Activity>();
		omClient = SessionManager.getSession().getOmClient();
		htmlServer = omClient.getHTMLServer();
		String l = System.getProperty("monitor.limit");
		if (l != null && l.length() != 0)
		{
			limit = new Integer(l);
			System.out.println("monitor.limt=" + limit);
		}
		try
		{
			url = new URL(htmlServer + "/reports/gettimelong.jsp");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		
	}

    public Object[] getElements(Object parent) 
    {
        if (activities == null) return null;
        return activities.toArray();
    }

	public void run()
	{
		String elements[] = null;
		BufferedReader in = null;
		String htmlServer = omClient.getHTMLServer();
		lastupdate = getTime();
		while (!die)
		{
			try
			{
				// Each poll rewinds the start point by 20000 so records near the boundary are
				// fetched again; getActivity merges the repeats by key. clearWF skips this rewind
				// for one pass.
				if (adjTime)
					lastupdate =  lastupdate - 20000;
				
				adjTime = true;
				URL url = new URL(htmlServer+"/reports/udpList.jsp?lastupdate=" + lastupdate);

				in = new BufferedReader(new InputStreamReader(url.openStream()));

				String line = "";
				activityChg = false;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();

					if (line.length() > 0)
					{
						// Turns an empty field such as "a||b" into "a|NULL|b" so split keeps its
						// place; the NULL marker later becomes an empty string. String.split still
						// drops trailing empty fields.
						line = line.replaceAll("\\|\\|", "\\|NULL\\|");

						elements = line.split("\\|");
						if (elements.length > 0 || elements[0].equals("2048"))
						{
							processUDPArray(elements);
						}
	
					}
				}
				in.close();
				updateList();
				lastupdate = getTime();
				// Any failure, including a bad number in a record, ends the current pass. The loop
				// sleeps the same interval and retries from the unchanged lastupdate.
				sleep(10000);
			}
			catch (Exception e)
			{
				try
				{
					if (in != null)
						in.close();
				    sleep(10000);
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				continue;
			}
		}
	}
	/**
	 * The next poll asks only for records after the current server time, without the usual rewind.
	 */
	public void clearWF()
	{
		lastupdate = getTime();
		adjTime = false;
	
	}
	private void processUDPArray(String[] udp)
	{
		// Records need a type in field 0 and an id in field 12, so at least 13 fields.
		if (0 > udp.length || udp[0] == null || udp[0].equals("NULL"))
			return;
		if (12 >= udp.length || udp[12] == null || udp[12].equals("NULL"))
			return;

		Activity activity = null;

		// Bit 0x80 in this type makes the activity start as Completed. The remaining bits are
		// checked further down.
		int type = new Integer(udp[0]).intValue();

		activity = new Activity();
		// The counter also advances for records that are later dropped by the show filter.
		activity.setOrder(order++);

		activity.setResult("");

		if ((type & 0x80) == 0x80)
			activity.setStatus("Completed","");
		else
			activity.setStatus("Pending","");

		if (udp[12] != null && !udp[12].equals("NULL"))
			activity.setId(udp[12]);

		if (udp[9] != null)
		{
			String activityName = udp[9];
			if (activityName.equals("NULL"))
			{
				activityName = "";
			}
			activity.setActivity(activityName);
		}
		if (udp[2] != null)
		{
			String jobName = udp[2];
			if (jobName.equals("NULL"))
			{
				jobName = "";
			}
			activity.setJob(jobName);
			// Only the part before "---" names the workflow. For example, "nightly---3" is checked
			// against the key "nightly".
			if (jobName.contains("---"))
				jobName = jobName.substring(0,jobName.indexOf("---"));
			
			// Records for workflows missing from wdm.show are dropped before they reach actMap.
			if (!wdm.show.containsKey(jobName))
			{
				activity = null;
				return;
			}
		}
		if (udp[8] != null)
		{
			String label = udp[8];
			if (label.equals("NULL"))
			{
				label = "";
			}
			activity.setLabel(label);
		}
		if (udp[3] != null)
		{
			String machine = udp[3];
			if (machine.equals("NULL"))
			{
				machine = "";
			}
			activity.setMachine(machine);
		}
		if (udp[10] != null)
		{
			String step = udp[10];
			if (step.equals("NULL"))
			{
				step = "";
			}
			activity.setStep(step);
		}
		if (udp[5] != null)
		{
			String user = udp[5];
			if (user.equals("NULL"))
			{
				user = "";
			}
			activity.setUser(user);
		}
		if (udp[6] != null)
		{
			String date = udp[6];
			if (date.equals("NULL"))
			{
				date = "";
			}
			activity.setDate(date);
		}
		if (udp[11] != null)
		{
			String target = udp[11];
			if (target.equals("NULL"))
			{
				target = "";
			}
			activity.setTarget(target);
		}
		if (udp[7] != null)
		{
			String machineLbl = udp[7];
			if (machineLbl.equals("NULL"))
			{
				machineLbl = "";
			}
			activity.setMachineLabel(machineLbl);
		}
		if (udp[4] != null)
		{
			// A case-insensitive "true" makes the activity public; any other text makes it
			// private.
			if (udp[4].compareToIgnoreCase("true") == 0)
			{
				activity.setPublic(true);
			}
			else
			{
				activity.setPublic(false);
			}

		}
		if (13 < udp.length && udp[13] != null)
		{
			String kbServer = udp[13];
			if (kbServer.equals("NULL"))
			{
				kbServer = "";
			}
			activity.setKbServer(kbServer);
		}
		if (14 < udp.length && udp[14] != null)
		{
			String buildNumber = udp[14];
			if (buildNumber.equals("NULL"))
			{
				buildNumber = "";
			}
			activity.setBuildNumber(buildNumber);
		}
		String time = "";

		if (udp[1] != null)
		{
			time = udp[1];
			if (time.equals("NULL"))
			{
				time = "";
			}
		}
		newActivity = false;
		// The key must be set before lookup, since getActivity indexes actMap by hashkey.
		activity.setKey();
		Activity foundAct = getActivity(activity);
		// Only the first matching bit applies. Bits 0x1 and 0x80 just record a "DEP:" dependency
		// from field 19. Running (0x4) is skipped once the activity is Completed, Canceled or
		// Terminated.
		if (((type & 0x1) == 0x1) || ((type & 0x80) == 0x80))
		{
			if ((19 < udp.length) && udp[19].startsWith("DEP:"))
				foundAct.addActivityDependency(udp[19]);
		}
		else if ((type & 0x4) == 0x4
				&& !(foundAct.getStatus().equals("Completed") || foundAct.getStatus().equals("Canceled") || foundAct.getStatus().equals("Terminated")))
		{
			foundAct.setStatus("Running","");
			foundAct.setStartTime(time);
		}
		else if ((type & 0x400) == 0x400)
		{
			foundAct.setStatus("Pending","");
		}
		else if ((type & 0x100) == 0x100)
		{
			foundAct.setStatus("Paused","");
		} 
		else if ((type & 0x200) == 0x200)
		{
			foundAct.setStatus("Canceled","");
		}
		else if ((type & 0x800) == 0x800)
		{
			foundAct.setStatus("Terminated","");
		} 
		else if ((type & 0x2) == 0x2)
		{
			// no status change
		}
		else if ((type & 0x10) == 0x10)
		{
			String rc = "";
			if (19 < udp.length)
			{
				// The text of field 19 is appended to the "Dep In Error" result.
				rc = udp[19];
			}
			if ((19 < udp.length) && udp[19].endsWith("0"))
			{
			} 
			// dependency Error message
			foundAct.setStatus("Not Run",  "Dep In Error" + rc);
			foundAct.setEndTime(time);

		} 
		else if ((type & 0x20) == 0x20)
		{
			foundAct.setStatus( "Not Run",  "");
			foundAct.setEndTime(time);

		}
		else if ((type & 0x8) == 0x8)
		{
			// message Step Complete
			String rc = "";
			if (19 < udp.length)
			{
				// Field 19 ending in "0" gives Successful; anything else gives Failed. With fewer
				// than 20 fields the result is empty.
				if (udp[19].endsWith("0"))
				{
					rc = "Successful";
				}
				else
				{
					rc = "Failed";
				}
			}
			foundAct.setStatus( "Completed", rc);
			foundAct.setEndTime(time);
		}
		// An existing activity that still equals the freshly parsed record fires no event. New
		// entries use code 0 and updated ones use code 2.
		if (!newActivity && foundAct.equals(activity))
			return;
		activityChg = true;
		ActivityEvent actEvt = null;
		if (newActivity)
		{
			actEvt = new ActivityEvent(foundAct, 0);
		}
		else
		{
			actEvt = new ActivityEvent(foundAct, 2);
		}
		WorkflowDataManager.getInstance().fireActivityEvent(actEvt);
	}


	/**
	 * Returns the stored activity for the key, or registers the argument as new and sets
	 * newActivity.
	 */
	private synchronized Activity getActivity(Activity a)
	{
		Activity act = actMap.get(a.hashkey);

		if (act == null)
		{

			actMap.put(a.hashkey, a);

			act = a;
			newActivity = true;
		}
		return act;
	}

	public Vector<Activity> getActivities()
	{
		updateList();
		return activities;
	}
	private synchronized boolean updateList()
	{
		Vector<Activity> keys = new Vector<Activity>(actMap.values());
		// newest first, so that the limit keeps the latest activities; shown oldest first again below
		Collections.sort(keys,Collections.reverseOrder(actComp));
		Iterator<Activity> itr = keys.iterator();
		activities.clear();
		int i =0;
		int len = keys.size();
		// The counter only advances when there are more entries than limit; otherwise every shown
		// entry fits anyway. For example, 3000 entries with a limit of 2500 keep the newest 2500
		// that are shown.
		while (itr.hasNext() && i < limit )
		{
			Activity act = itr.next();
			String workflow = act.getJob();	
			if (workflow.contains("---"))
				workflow = workflow.substring(0,workflow.indexOf("---"));
			if (wdm.show.containsKey(workflow))
			{
				activities.add(act);
				if (len > limit)
					i++;
			}
			
		} 
		Collections.reverse(activities);
		return true;
	}
	public synchronized void removeActivity(Activity a)
	{
		actMap.remove(a.hashkey);
	}
	public synchronized void removeAll()
	{
		activities.clear();
		actMap.clear();
	}
	/**
	 * True if the latest poll pass fired at least one event; run resets it at the start of each
	 * pass.
	 */
	public boolean HasActivityChanged()
	{
		return activityChg;
	}
    /**
     * Reads gettimelong.jsp, takes the first line containing "#" and drops its first character. If
     * the URL is missing, the read fails or the text is not a number, it returns 0.
     */
    public long getTime()
	{
		String time="0000000000000";
    	try {
    		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
    		String inputLine;
    		while ((inputLine = in.readLine()) != null)
    		{
    			if (inputLine.contains("#"))
    			{
    				if (time.equals("0000000000000"))
    					time = inputLine.substring(1);
    			}
    		}
    		in.close();
    		in=null;
    		inputLine=null;
    	}
    	catch (Exception e)
    	{
    	}
     	Long l = new Long(0);
    	try
    	{
    		l = new Long(time);
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return l;
	
	}

}
