/*
 * Each test saves one public service built by the service helper, then checks it through the
 * session's data manager and through the activity types that WorkflowDataManager lists under the
 * service's adapter. The KBServerSession rule starts a new server on an empty temporary directory
 * for each test, so records of one test do not carry into the next.
 */
package com.elvilix.workflow.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvilix.core.SessionManager;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.models.TaskListWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Workflow and deploy services: saved through their wrappers, listed by the data manager and offered as activity
 * types of their adapters.
 */
public class ServicesTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	@Test
	public void workflowServiceIsAnActivityTypeOnceSaved() throws Exception {
		WorkflowDataManager wdm = WorkflowDataManager.getInstance();
		wdm.getWorkflowServicesRoot(true, null);
		TaskListWrapper service = wdm.wrapTaskList(service("workflow services/deploytomcat", "/tmp/deploy"));
		service.setNewObject(true);
		service.doSave();

		// The data manager lists the full name "workflow services/deploytomcat", while the
		// adapter's type is named by the part after the folder, "deploytomcat".
		assertEquals(Arrays.asList("workflow services/deploytomcat"),
				Arrays.asList(SessionManager.getSession().getDataManager().getWorkflowServiceNames(true)));
		assertEquals(Arrays.asList("deploytomcat"), typeNames(wdm, "Workflow Service"));
	}

	/**
	 * Begins behind the Deploy+ licence check (WorkflowDataManager.modelDeployData): the wrapper is built here as
	 * NewDeployWizard builds its task list.
	 */
	@Test
	public void deployServiceSavedThroughItsWrapperReadsBackTheSame() throws Exception {
		TaskListWrapper service = new TaskListWrapper(new DataParent(null, "Public Deploy Services"),
				service("deploy services/tomcat", "$(INCLUDED_BUILDDIR)"), null);
		service.setNewObject(true);
		service.doSave();

		// Read back as public by its full name; the build directory keeps "$(INCLUDED_BUILDDIR)"
		// unexpanded, a macro in OMMacroConstants.ALL_MACROS and so never reported by
		// TaskList.getUndefinedMacros.
		TaskList saved = SessionManager.getSession().getDataManager().getTaskList(true, "deploy services/tomcat", true);
		assertEquals("y", saved.PublicBuild);
		assertEquals(KBServerSession.USER, saved.Owner);
		assertEquals("My Computer", saved.MachineInfos[0].MachineName);
		assertEquals("$(INCLUDED_BUILDDIR)", saved.MachineInfos[0].InitialBuildDirectory);
		assertEquals(Arrays.asList("deploy services/tomcat"),
				Arrays.asList(SessionManager.getSession().getDataManager().getDeployServiceNames(true)));
		assertEquals(Arrays.asList("tomcat"), typeNames(WorkflowDataManager.getInstance(), "Deploy Service"));
	}

	/**
	 * Builds a public service owned by the session user, with one local machine, "My Computer",
	 * marked to execute and one shell task on it; the task's Machine must equal that MachineName,
	 * because TaskList.getSortedChildActivities selects tasks by that equality.
	 */
	private static TaskList service(String name, String buildDirectory) {
		TaskList tl = new TaskList();
		tl.setVersion("641");
		tl.setName(name);
		tl.setPublicBuild("y");
		tl.setOwner(SessionManager.getSession().getUserName());
		MachineInfo machine = new MachineInfo();
		machine.setMachineName("My Computer");
		machine.setExecute(true);
		machine.setLocalMode(true);
		machine.setInitialBuildDirectory(buildDirectory);
		tl.setMachineInfos(new MachineInfo[] { machine });
		Task task = new Task();
		task.setName("copy war");
		task.setAdapter("Elvilix");
		task.setType("Shell Command");
		task.setMachine("My Computer");
		task.Command = "cp app.war webapps";
		tl.setTasks(new Task[] { task });
		return tl;
	}

	/**
	 * getAdapters(true) runs before getAdapterHashMap is read; each child of the adapter's node is
	 * cast to ActivityDescriptor and its name collected in child order.
	 */
	private static List<String> typeNames(WorkflowDataManager wdm, String adapter) throws Exception {
		wdm.getAdapters(true);
		List<String> names = new ArrayList<String>();
		DataParent types = (DataParent) wdm.getAdapterHashMap().get(adapter);
		assertTrue(adapter + " is listed", types != null);
		for (Object type : types.getChildren())
			names.add(((ActivityDescriptor) type).getName());
		return names;
	}
}
