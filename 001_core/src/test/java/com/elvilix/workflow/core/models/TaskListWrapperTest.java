/*
 * Exercises TaskListWrapper against the rule's session: an editor-style build, save and reload;
 * password masking in the command shown for a task and for the CI wrapper; and the answers a
 * wrapper gives without a parent or a saved server copy. Objects are compared through the xml
 * helper, which encodes each with java.beans.XMLEncoder so two object graphs compare as strings
 * property by property. The package-private task, envVar and schedule builders are also imported
 * by WorkflowRulesTest, so changing their parameters changes both classes.
 */
package com.elvilix.workflow.core.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.GUIComponent;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.KBServerSession;
import com.elvilix.workflow.core.WorkflowDataManager;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class TaskListWrapperTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	/**
	 * A new workflow built and saved as the editor does reads back the same after a forced reload, opened from the
	 * explorer (whose "canRead" filter loads it) after the Workflow Summary gave it a minimal list; its editor is found
	 * again through the reloaded wrapper, while a new unsaved one matches no other.
	 */
	@Test
	public void savedWorkflowReadsBackAfterReload() throws Exception {
		WorkflowDataManager wdm = WorkflowDataManager.getInstance();
		// The workflow tree is loaded before wrapping, as WorkflowRulesTest.newWorkflow also does.
		wdm.getAllWorkflowsRoot(true, null);
		TaskList tl = new TaskList();
		tl.setName("nightly");
		tl.setPublicBuild("n");
		tl.setOwner(KBServerSession.USER);
		// The list starts with no machines; build-linux is added through addMachine below.
		tl.setMachineInfos(new MachineInfo[0]);
		TaskListWrapper w = wdm.wrapTaskList(tl);
		w.setNewObject(true);
		final List<String> nameErrors = new ArrayList<String>();
		// Each change of the Name property re-runs the name check and collects any refusal, so the
		// empty list asserted after doSave means no name change during the build or the save was
		// refused.
		w.addModelChangedListener(e -> {
			try {
				if ("Name".equals(e.getChangedProperty()))
					w.getName(true);
			} catch (EditCheckException ece) {
				nameErrors.add(ece.getMessage());
			}
		});
		w.setLabel("L1");
		w.addEnvVar(envVar("Set", "MODE", "release"));
		w.addMachine(wdm.getBuildMachine("build-linux"));
		MachineInfoWrapper m = (MachineInfoWrapper) w.getChildNamed("build-linux");
		m.setBuildDir("/b");
		m.addEnvVar(envVar("Set", "JAVA_HOME", "/jdk"));
		// "test" is added before the "compile" task it depends on; the dependency string
		// "machine&&task&&Success" is expected to read back unchanged after the reload.
		m.addTask(task("build-linux", "test", "make test", "build-linux&&compile&&Success"));
		m.addTask(task("build-linux", "compile", "make all", null));
		((TaskWrapper) m.getChildNamed("compile")).addEnvVar(envVar("Run", "/opt/env.sh", ""));
		// Minute 30 of hour 2 on Mondays, with the date left as "?" so only the weekday is given.
		w.setSchedule(schedule("30", "2", "?", "*", "MON"));
		w.getCIWrapper().setAdapter("CI");
		w.getCIWrapper().setType("No SCM Command Required");
		w.getCIWrapper().setMachine("build-linux");
		w.getCIWrapper().setBuildDir("/ci");
		w.getCIWrapper().setCIType("timer");
		w.getCIWrapper().setCIMinutes("15");
		w.getCIWrapper().setSourceFilter(".java");
		// A wrapper with the same name alone is not equal to w, while the reloaded wrapper below
		// must be, so equality rests on more than the name.
		assertNotEquals(w, new TaskListWrapper(null, "nightly", false, null));
		w.doSave();
		assertEquals(new ArrayList<String>(), nameErrors);

		TaskListWrapper read = (TaskListWrapper) WorkflowDataManager.getInstance().getWorkflowPrivateRoot(true, null).getChildNamed("nightly");
		assertEquals(w, read);
		// Even after the minimal list, canRead stays true here because a saved copy exists, unlike
		// the never-saved "gone" wrapper in the last test.
		read.setMinimalTaskList("nightly", KBServerSession.USER, "n", "[0]", "");
		assertTrue(read.testAttribute(read, "canRead", "true"));
		// The task list, the CI and the schedule must each encode to the same XML as the edited
		// ones.
		assertEquals(xml(w.getTaskList()), xml(read.getTaskList()));
		assertEquals(xml(w.getCIWrapper().getCI()), xml(read.getCIWrapper().getCI()));
		assertEquals(xml(w.getSchedule(false)), xml(read.getSchedule(false)));
		MachineInfoWrapper readMachine = (MachineInfoWrapper) read.getChildNamed("build-linux");
		assertEquals(2, readMachine.getChildren().length);
		// Reading with false returns the dependency as saved.
		assertArrayEquals(new String[] { "build-linux&&compile&&Success" }, ((TaskWrapper) readMachine.getChildNamed("test")).getDependsOn(false));
	}

	/** The command shown with its password masked leaves the activity's and the CI's own command whole. */
	@Test
	public void shownCommandKeepsThePassword() throws Exception {
		TaskListWrapper w = WorkflowRulesTest.newWorkflow("nightly");
		MachineInfoWrapper m = (MachineInfoWrapper) w.getChildNamed("My Computer");
		m.addTask(task("My Computer", "a", "make", null));
		TaskWrapper t = (TaskWrapper) m.getChildNamed("a");
		CIWrapper ci = w.getCIWrapper();
		ActivityDescriptor ad = new ActivityDescriptor();
		ad.Name = "Login";
		ad.DefaultView = 2;
		ad.Command = "login -u USER -p PASS";
		GUIComponent user = new GUIComponent(), pass = new GUIComponent();
		user.replacePattern = "USER";
		pass.replacePattern = "PASS";
		// The two components differ only in this type, and the shown commands below replace USER
		// with its value but leave the PASS pattern in place.
		pass.type = 64;
		// Each CommandElement pairs a component with its value and is created on its owning
		// wrapper, t here and ci below.
		t.setCommand(ad, new TaskWrapper.CommandElement[] { t.new CommandElement(user, "bob"), t.new CommandElement(pass, "pw") });
		ci.setType("Login");
		ci.setCommand(ad, new CIWrapper.CommandElement[] { ci.new CommandElement(user, "bob"), ci.new CommandElement(pass, "pw") });
		assertEquals("login -u bob -p PASS", t.getGUIDisplayCommandString());
		assertEquals("login -u bob -p PASS", ci.getGUIDisplayCommandString());
		// Unlike the shown string, getCommand substitutes every value, and getCommandPatterns
		// pairs each pattern with its value as "pattern&&value".
		assertEquals("login -u bob -p pw", t.getCommand(false));
		assertEquals("login -u bob -p pw", ci.getCommand(false));
		assertArrayEquals(new String[] { "USER&&bob", "PASS&&pw" }, t.getCommandPatterns(false));
		assertArrayEquals(new String[] { "USER&&bob", "PASS&&pw" }, ci.getCommandPatterns(false));
	}

	/** A workflow's folder, its local machine and a workflow the server no longer has. */
	@Test
	public void wrapperAnswersForMissingParts() {
		TaskList tl = new TaskList();
		tl.setName("team/nightly");
		TaskListWrapper w = new TaskListWrapper(null, tl, null);
		assertEquals("team", w.getFolder());
		// The folder follows the TaskList's current name: renaming the same object to a name
		// without a slash gives an empty folder.
		tl.setName("nightly");
		assertEquals("", w.getFolder());
		// The list has no machines, so isMyComputerExecute answers false.
		assertFalse(w.isMyComputerExecute());
		// "gone" was never saved, so after the minimal list it is neither readable nor writable
		// and has no children.
		TaskListWrapper gone = new TaskListWrapper(null, "gone", false, null);
		gone.setMinimalTaskList("gone", KBServerSession.USER, "n", "[0]", "");
		assertFalse(gone.testAttribute(gone, "canRead", "true"));
		assertFalse(gone.canWrite());
		assertEquals(0, gone.getChildren().length);
	}

	static Task task(String machine, String name, String command, String dependsOn) {
		Task t = new Task();
		t.setName(name);
		t.setAdapter("Elvilix");
		t.setType("Shell Command");
		t.setMachine(machine);
		t.Command = command;
		// A null dependency leaves DependsOn null instead of an empty array.
		t.setDependsOn(dependsOn == null ? null : new String[] { dependsOn });
		return t;
	}

	static EnvVar envVar(String type, String key, String value) {
		EnvVar ev = new EnvVar();
		ev.setType(type);
		ev.setKey(key);
		ev.setValue(value);
		return ev;
	}

	static Schedule schedule(String minutes, String hours, String dates, String months, String days) {
		Schedule s = new Schedule();
		s.setMinutes(minutes);
		s.setHours(hours);
		s.setDates(dates);
		s.setMonths(months);
		s.setDays(days);
		return s;
	}

	private static String xml(Object o) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the encoder through try-with-resources writes the end of the XML document before
		// the bytes are read; reading inside the block would give an unfinished document.
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(o);
		}
		return out.toString();
	}
}
