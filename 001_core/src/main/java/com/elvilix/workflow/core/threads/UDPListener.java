package com.elvilix.workflow.core.threads;

import com.elvilix.core.ClientLogManager;
import com.elvilix.integration.OMClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UDPListener extends Thread
{
	private ClientLogManager clm;
	private boolean die;
	private List udpList;
	private OMClient omClient = null;

/**
 * UDPListener constructor comment.
 * @param clm the log manager.
 * @param message the message text.
 * @param omClient client which provides the HTML server address.
 */
public UDPListener(ClientLogManager clm, String message, OMClient omClient)
{
   die = false;
   this.clm = clm;
   this.omClient = omClient;
   // The list is synchronized because another thread reads it through getudpList.
   udpList = Collections.synchronizedList(new ArrayList());
}

/**
 * Polls the UDP message report on the HTML server and
 * collects the new lines.
 */
public void run() 
{
	String line = "";
	URL url;
	BufferedReader in;
	while(!die) 
	{
		try {
			String htmlServer = omClient.getHTMLServer();
			url = new URL(htmlServer + "/reports/udpList.jsp");
			in = new BufferedReader(new InputStreamReader(url.openStream()));
			while((line = in.readLine()) != null)
			{
				line = line.trim();
				if(line.length() > 0)
				{
					// The check and the add run under one lock so the same line cannot be added
					// twice.
					synchronized(udpList) 
					{
						if(!udpList.contains(line))
							udpList.add(line);
					}
				}
			}
			in.close();
			sleep(5000);
		} catch (Exception e) {}
	}
}

public List getudpList()
{
	// This returns the live list. Callers that iterate it must synchronize on it.
	return udpList;
}
/**
 * The thread shouldn't keep running if the program
 * is not running.
 */
public void killThread()
{
    die = true;
}

}
