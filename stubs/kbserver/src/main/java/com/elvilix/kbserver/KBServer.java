/*
 * STAND-IN: this is not the Elvilix Knowledge Base server but a small stand-in for development and tests.
 * It stores what the client sends in its data folder, serves the pages the workflow code reads, and
 * "runs" a workflow by recording the run and publishing its steps on the monitor feed: it commands no
 * machine and runs no command. Its licence answer always refuses (an expired Deploy+ date).
 */
package com.elvilix.kbserver;

import com.elvilix.core.models.LlHistory;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.HistoryTabs;
import com.elvilix.generated.LicenseInfo;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Started as "java com.elvilix.kbserver.KBServer &lt;port&gt; &lt;dataDir&gt;" or by start(port, dataDir); listens on the
 * loopback address. Requests are told apart by the end of their path, so any prefix ("/elvilix") works:
 * ".../kbs/{operation}" for the OMClient, and the pages InitServer, reports/gettimelong.jsp, reports/udpList.jsp,
 * reports/wfsum.jsp, reports/wfs2wf.jsp, reports/deleteLogs.jsp, reports/ReportSummary.jsp, index.html and OMDisplayLog.
 * Data folder: {workflows,schedules,ci,myworkflows,runs,logs}/{public | private/{user}}/..., names URL-encoded.
 */
public class KBServer implements HttpHandler {

	private static final long STEP_MILLIS = 2000;
	private static final String DEPLOY_PLUS_EXPIRY = "12/31/2014";
	private static final String[][] SERVICES = { { "workflow services/", "Workflow Service" }, { "deploy services/", "Deploy Service" } };
	private static final String WORKFLOWS = "workflows", SCHEDULES = "schedules", CIS = "ci", MY = "myworkflows", RUNS = "runs", LOGS = "logs";

	private final File dataDir;
	private final Object[] catalog;
	private final HttpServer server;
	private final List<Object[]> feed = new ArrayList<Object[]>();
	private final ScheduledExecutorService stepper = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("KB server stand-in on http://127.0.0.1:" + args[0] + "/elvilix, data in " + args[1]);
	}

	public static KBServer start(int port, File dataDir) throws IOException {
		return new KBServer(port, dataDir);
	}

	private KBServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		catalog = (Object[]) decode(KBServer.class.getResourceAsStream("catalog.xml"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
		stepper.shutdownNow();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		int kbs = path.indexOf("/kbs/");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, Math.max(kbs, 0));
		String type = "text/plain";
		int status = 200;
		byte[] body;
		try {
			if (kbs >= 0) {
				type = "text/xml";
				body = encode(kbs(path.substring(kbs + 5), q, exchange.getRequestBody().readAllBytes(), base));
			} else {
				String page = null;
				if (path.endsWith("/InitServer"))
					page = server.getAddress().getPort() + "\n";
				else if (path.endsWith("/reports/gettimelong.jsp"))
					page = "#" + System.currentTimeMillis() + "\n";
				else if (path.endsWith("/reports/udpList.jsp"))
					page = udpList(Long.parseLong(q.getOrDefault("lastupdate", "0")));
				else if (path.endsWith("/reports/wfsum.jsp"))
					page = workflowSummary(q.get("wf"), q.get("owner"));
				else if (path.endsWith("/reports/wfs2wf.jsp"))
					page = serviceUsers(q.get("wfs"));
				else if (path.endsWith("/reports/deleteLogs.jsp"))
					page = deleteLogs(q.get("wf"), q.get("owner"));
				else if (path.endsWith("/reports/ReportSummary.jsp"))
					page = html("Workflow runs", runs(q, path.substring(0, path.length() - "/reports/ReportSummary.jsp".length())));
				else if (path.endsWith("/index.html"))
					page = html("Elvilix KB server stand-in", "<a href=\"../reports/ReportSummary.jsp\">Workflow runs</a>");
				else if (path.endsWith("/OMDisplayLog"))
					page = displayLog(q);
				if (page == null) {
					status = 404;
					page = "Not found: " + path;
				} else if (page.startsWith("<html>"))
					type = "text/html";
				body = page.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			type = "text/plain";
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object kbs(String operation, Map<String, String> q, byte[] data, String base) throws IOException {
		String user = q.get("user");
		String name = q.get("name");
		boolean isPublic = "true".equals(q.get("public"));
		Object sent = (data.length == 0 ? null : decode(new ByteArrayInputStream(data)));
		switch (operation) {
		case "getBuildMachines":
			return catalog[0];
		case "getActivityDescriptors":
			return activityDescriptors();
		case "getJobNames":
			return jobNames(user, q.get("kind"));
		case "getTaskList":
			return read(file(WORKFLOWS, isPublic, user, name));
		case "saveTaskList":
			TaskList tl = (TaskList) sent;
			replace(WORKFLOWS, user, q, tl.Name, tl.isPublic(), tl);
			return null;
		case "deleteTaskList":
			file(WORKFLOWS, ((TaskList) sent).isPublic(), user, ((TaskList) sent).Name).delete();
			return null;
		case "getSchedule":
			return read(file(SCHEDULES, isPublic, user, name));
		case "saveSchedule":
			Schedule schedule = (Schedule) sent;
			write(file(SCHEDULES, yes(schedule.PublicBuild), user, schedule.Name), schedule);
			return null;
		case "deleteSchedule":
			file(SCHEDULES, isPublic, user, name).delete();
			return null;
		case "getContinuousIntegration":
			return read(file(CIS, isPublic, user, name));
		case "saveContinuousIntegration":
			ContinuousIntegration ci = (ContinuousIntegration) sent;
			replace(CIS, user, q, ci.WorkflowName, yes(ci.PublicBuild), ci);
			return null;
		case "deleteContinuousIntegration":
			file(CIS, yes(((ContinuousIntegration) sent).PublicBuild), user, ((ContinuousIntegration) sent).WorkflowName).delete();
			return null;
		case "getHistory":
			List<LlHistory> history = new ArrayList<LlHistory>();
			for (String date : names(new File(dir(RUNS, isPublic, user), encode(name))))
				history.add((LlHistory) read(new File(dir(RUNS, isPublic, user), encode(name) + "/" + encode(date) + ".xml")));
			return history.toArray(new LlHistory[history.size()]);
		case "getHistoryTabs":
			Map<String, String> tabs = new LinkedHashMap<String, String>();
			tabs.put("Summary", base + "/reports/ReportSummary.jsp?wf=" + encode(name) + "&date=" + encode(q.get("date")) + "&public=" + isPublic
					+ "&user=" + encode(user));
			tabs.putAll(runLogs(base, name, isPublic, user, q.get("date")));
			HistoryTabs historyTabs = new HistoryTabs();
			historyTabs.TabNames = tabs.keySet().toArray(new String[tabs.size()]);
			historyTabs.URLNames = tabs.values().toArray(new String[tabs.size()]);
			return historyTabs;
		case "getMyWorkflows":
			Object mine = read(file(MY, false, user, "list"));
			return (mine == null ? new String[0] : mine);
		case "setMyWorkflows":
			write(file(MY, false, user, "list"), sent);
			return null;
		case "getLogs":
			Hashtable<String, String[]> logs = new Hashtable<String, String[]>();
			for (String job : names(dir(LOGS, isPublic, user))) {
				String[] files = names(new File(dir(LOGS, isPublic, user), encode(job)));
				for (int i = 0; i < files.length; i++)
					files[i] += ".xml";
				logs.put(job, files);
			}
			return logs;
		case "getReadSecurity":
			return Arrays.stream(names(dir(WORKFLOWS, true, null))).map(n -> "public|" + n).toArray(String[]::new);
		case "getDeleteSecurity":
			TaskList publicList = (TaskList) read(file(WORKFLOWS, true, null, name));
			return file(WORKFLOWS, false, user, name).isFile() || (publicList != null && user.equals(publicList.Owner));
		case "getLicenseInfo":
			LicenseInfo license = new LicenseInfo();
			license.Uss = DEPLOY_PLUS_EXPIRY;
			return license;
		case "execute":
			return execute(user, (TaskList) sent, q.get("machine"), q.get("date"), q.get("buildDir"), base);
		default:
			throw new IllegalArgumentException("Unknown operation: " + operation);
		}
	}

	/**
	 * Writes the object under its name; a given original name removes the record it had (under its original public flag).
	 */
	private void replace(String kind, String user, Map<String, String> q, String name, boolean isPublic, Object object) throws IOException {
		String originalName = q.get("originalName");
		if (originalName != null && originalName.length() > 0)
			file(kind, yes(q.get("originalPublicBuild")), user, originalName).delete();
		write(file(kind, isPublic, user, name), object);
	}

	private String[] jobNames(String user, String kind) {
		List<String> names = new ArrayList<String>();
		for (String name : names(dir(WORKFLOWS, !kind.equals("private"), user))) {
			String service = (name.startsWith(SERVICES[0][0]) ? "workflow" : name.startsWith(SERVICES[1][0]) ? "deploy" : null);
			if (kind.equals(service) || (service == null && (kind.equals("private") || kind.equals("public"))))
				names.add(name);
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The shipped activity types, and each saved workflow or deploy service as a type of its adapter, its name the command.
	 */
	private ActivityDescriptor[] activityDescriptors() {
		List<ActivityDescriptor> all = new ArrayList<ActivityDescriptor>(Arrays.asList((ActivityDescriptor[]) catalog[1]));
		for (String name : names(dir(WORKFLOWS, true, null))) {
			for (String[] service : SERVICES) {
				if (name.startsWith(service[0])) {
					ActivityDescriptor ad = new ActivityDescriptor();
					ad.Adapter = service[1];
					ad.Name = name.substring(service[0].length());
					ad.DefaultLabel = ad.Name;
					ad.DefaultView = 1;
					ad.Command = name;
					all.add(ad);
				}
			}
		}
		return all.toArray(new ActivityDescriptor[all.size()]);
	}

	/**
	 * Records a run of the list (on one machine, or, machine "", on every machine marked to execute): the next build number,
	 * one log per machine and a history entry; then publishes each step, machine by machine in dependency order,
	 * as pending, then running, then completed, STEP_MILLIS apart.
	 */
	private String[] execute(String user, TaskList tl, String machine, String date, String buildDir, String base) throws IOException {
		boolean isPublic = tl.isPublic();
		File saved = file(WORKFLOWS, isPublic, user, tl.Name);
		TaskList record = (TaskList) read(saved);
		TaskList counted = (record != null ? record : tl);
		int number = number(counted.LastBuildNumber, number(counted.BuildNumber, 0)) + 1;
		if (record != null) {
			record.LastBuildNumber = "[" + number + "]";
			record.LastBuildDateTime = date;
			write(saved, record);
		}
		long start = System.currentTimeMillis();
		int step = 0;
		for (MachineInfo mi : (tl.MachineInfos == null ? new MachineInfo[0] : tl.MachineInfos)) {
			if (machine.length() == 0 ? !mi.execute : !machine.equals(mi.MachineName))
				continue;
			File log = new File(dir(LOGS, isPublic, user), encode(tl.Name) + "/" + encode(tl.Name.replace('/', '_') + "-" + mi.MachineName + "-" + date) + ".xml");
			String directory = (mi.InitialBuildDirectory == null || mi.InitialBuildDirectory.length() == 0 ? buildDir : mi.InitialBuildDirectory);
			text(log, "Workflow " + tl.Name + ", build " + number + ", machine " + mi.MachineName + ", started " + date + "\n"
					+ "Build directory: " + directory + "\n", false);
			for (Task task : tl.getSortedChildActivities(mi.MachineName)) {
				String[] fields = { "", "", tl.Name, (mi.HostName == null ? mi.MachineName : mi.HostName), String.valueOf(isPublic), user, date,
						mi.MachineName, (tl.BuildLabel == null ? "" : tl.BuildLabel), task.Type, task.Name, "", start + "." + step, base,
						String.valueOf(number), "", "", "", "", "" };
				String dependencies = (task.DependsOn == null ? "" : "DEP:" + String.join(",", task.DependsOn));
				long delay = 2 * STEP_MILLIS * step++;
				publish(1, fields, dependencies);
				stepper.schedule(() -> publish(4, fields, ""), delay + STEP_MILLIS, TimeUnit.MILLISECONDS);
				stepper.schedule(() -> {
					publish(8, fields, "0");
					text(log, "Activity " + task.Name + " (" + task.Type + "): " + task.Command + "\nResult: Successful (stand-in, no command was run)\n", true);
				}, delay + 2 * STEP_MILLIS, TimeUnit.MILLISECONDS);
			}
		}
		long seconds = 2 * STEP_MILLIS * step / 1000;
		LlHistory history = new LlHistory();
		history.BuildNumber = String.valueOf(number);
		history.StartTime = date.replace('_', ':');
		history.LogLabel = tl.Name;
		history.Results = "Success";
		history.Duration = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		history.PublicBuildJob = isPublic;
		write(new File(dir(RUNS, isPublic, user), encode(tl.Name) + "/" + encode(date) + ".xml"), history);
		return new String[] { date, "[" + number + "]" };
	}

	private static int number(String bracketed, int otherwise) {
		Matcher m = Pattern.compile("\\[(\\d+)\\]").matcher(bracketed == null ? "" : bracketed);
		return (m.find() ? Integer.parseInt(m.group(1)) : otherwise);
	}

	private void publish(int type, String[] fields, String last) {
		String[] line = fields.clone();
		long now = System.currentTimeMillis();
		line[0] = String.valueOf(type);
		line[1] = String.valueOf(now / 1000);
		line[19] = last;
		synchronized (feed) {
			feed.add(new Object[] { now, String.join("|", line) });
		}
	}

	private String udpList(long lastUpdate) {
		StringBuilder page = new StringBuilder();
		synchronized (feed) {
			for (Object[] message : feed) {
				if ((Long) message[0] >= lastUpdate)
					page.append(message[1]).append('\n');
			}
		}
		return page.toString();
	}

	/**
	 * "Owner;PublicBuild;LastBuildNumber;LastBuildDateTime" of the workflow, public or the owner's private one.
	 */
	private String workflowSummary(String name, String owner) throws IOException {
		TaskList tl = (TaskList) read(file(WORKFLOWS, "public".equals(owner), owner, name));
		if (tl == null)
			return "";
		return Stream.of(tl.Owner, tl.PublicBuild, tl.LastBuildNumber, tl.LastBuildDateTime).map(s -> s == null ? "" : s)
				.collect(Collectors.joining(";")) + "\n";
	}

	/**
	 * The names of the stored workflows that have an activity of the given service.
	 */
	private String serviceUsers(String service) throws IOException {
		StringBuilder page = new StringBuilder();
		for (File f : walk(WORKFLOWS)) {
			TaskList tl = (TaskList) read(f);
			for (Task task : (tl.Tasks == null ? new Task[0] : tl.Tasks)) {
				if (task.Adapter != null && task.Adapter.endsWith("Service") && task.Type != null
						&& (service.equals(task.Type) || service.endsWith("/" + task.Type))) {
					page.append(tl.Name).append('\n');
					break;
				}
			}
		}
		return page.toString();
	}

	/**
	 * Deletes the logs of the workflow: the owner's private ones and the public ones.
	 */
	private String deleteLogs(String job, String owner) {
		for (boolean isPublic : new boolean[] { false, true }) {
			File logs = new File(dir(LOGS, isPublic, owner), encode(job));
			for (File log : (logs.listFiles() == null ? new File[0] : logs.listFiles()))
				log.delete();
			logs.delete();
		}
		return "";
	}

	/**
	 * A table of the recorded runs, limited to the wf, date, public and user parameters that are given.
	 */
	private String runs(Map<String, String> q, String prefix) throws IOException {
		StringBuilder page = new StringBuilder("<table border=\"1\"><tr><th>Workflow</th><th>User</th><th>Build</th><th>Started</th>"
				+ "<th>Result</th><th>Duration</th><th>Logs</th></tr>\n");
		File root = new File(dataDir, RUNS);
		for (File f : walk(RUNS)) {
			String[] parts = root.toPath().relativize(f.toPath()).toString().split("[/\\\\]");
			boolean isPublic = parts[0].equals("public");
			String user = (isPublic ? "public" : decode(parts[1]));
			String job = decode(parts[parts.length - 2]);
			String date = decode(parts[parts.length - 1].replaceAll("\\.xml$", ""));
			if (!q.getOrDefault("wf", job).equals(job) || !q.getOrDefault("date", date).equals(date)
					|| !q.getOrDefault("public", String.valueOf(isPublic)).equals(String.valueOf(isPublic))
					|| (!isPublic && !q.getOrDefault("user", user).equals(user)))
				continue;
			LlHistory h = (LlHistory) read(f);
			page.append("<tr><td>").append(esc(job)).append("</td><td>").append(esc(user)).append("</td><td>").append(esc(h.BuildNumber))
					.append("</td><td>").append(esc(h.StartTime)).append("</td><td>").append(esc(h.Results)).append("</td><td>")
					.append(esc(h.Duration)).append("</td><td>");
			for (Map.Entry<String, String> log : runLogs("", job, isPublic, user, date).entrySet())
				page.append("<a href=\"").append(esc(prefix + log.getValue())).append("\">").append(esc(log.getKey())).append("</a> ");
			page.append("</td></tr>\n");
		}
		return page.append("</table>").toString();
	}

	/**
	 * Machine name to the URL of its log, for the run of the given date.
	 */
	private Map<String, String> runLogs(String base, String job, boolean isPublic, String user, String date) {
		Map<String, String> logs = new LinkedHashMap<String, String>();
		String prefix = job.replace('/', '_') + "-", suffix = "-" + date;
		for (String log : names(new File(dir(LOGS, isPublic, user), encode(job)))) {
			if (log.startsWith(prefix) && log.endsWith(suffix))
				logs.put(log.substring(prefix.length(), log.length() - suffix.length()), base + "/OMDisplayLog?BuildJobName=" + encode(job)
						+ "&LogFile=" + encode(log + ".xml") + "&UserName=" + encode(isPublic ? "public" : user) + "&PublicBuildJob=" + isPublic);
		}
		return logs;
	}

	/**
	 * The log given by LogFile, or by Machine and DateTime ("yyyy-MM-dd HH:mm:ss"), of the job BuildJobName
	 * of UserName, public if PublicBuildJob is "true".
	 */
	private String displayLog(Map<String, String> q) throws IOException {
		String job = q.get("BuildJobName");
		boolean isPublic = "true".equals(q.get("PublicBuildJob"));
		String logFile = q.getOrDefault("LogFile", job.replace('/', '_') + "-" + q.get("Machine") + "-" + String.valueOf(q.get("DateTime")).replace(':', '_') + ".xml");
		File log = new File(dir(LOGS, isPublic, q.get("UserName")), encode(job) + "/" + encode(logFile.replaceAll("\\.xml$", "")) + ".xml");
		if (!log.isFile())
			return null;
		return html(logFile, "<pre>" + esc(Files.readString(log.toPath())) + "</pre>");
	}

	private static String html(String title, String content) {
		return "<html><head><title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>\n" + content + "\n</body></html>\n";
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private File dir(String kind, boolean isPublic, String user) {
		return new File(dataDir, kind + "/" + (isPublic ? "public" : "private/" + encode(user)));
	}

	private File file(String kind, boolean isPublic, String user, String name) {
		return new File(dir(kind, isPublic, user), encode(name) + ".xml");
	}

	/**
	 * The decoded names of the entries of the folder (records without ".xml"), sorted.
	 */
	private static String[] names(File dir) {
		String[] files = dir.list();
		if (files == null)
			return new String[0];
		Arrays.sort(files);
		return Arrays.stream(files).map(n -> decode(n.replaceAll("\\.xml$", ""))).toArray(String[]::new);
	}

	private List<File> walk(String kind) throws IOException {
		File root = new File(dataDir, kind);
		if (!root.isDirectory())
			return new ArrayList<File>();
		try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
			return paths.map(p -> p.toFile()).filter(f -> f.isFile() && f.getName().endsWith(".xml")).sorted().collect(Collectors.toList());
		}
	}

	private static Object read(File f) throws IOException {
		return (f.isFile() ? decode(new FileInputStream(f)) : null);
	}

	private static void write(File f, Object object) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(encode(object));
		}
	}

	private static void text(File f, String text, boolean append) {
		try {
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), text, StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Object decode(InputStream in) {
		try (XMLDecoder decoder = new XMLDecoder(in, null, null, KBServer.class.getClassLoader())) {
			return decoder.readObject();
		}
	}

	private static byte[] encode(Object object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(object);
		}
		return out.toByteArray();
	}

	private static boolean yes(String publicBuild) {
		return "y".equalsIgnoreCase(publicBuild) || "true".equalsIgnoreCase(publicBuild);
	}

	private static String encode(String s) {
		return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return q;
	}
}
