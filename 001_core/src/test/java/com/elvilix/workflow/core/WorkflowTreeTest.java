/*
 * Saves workflows straight through the session's data manager, then reads them back through
 * WorkflowDataManager's trees and checks how each saved name and public flag turns into a group
 * and folders. The two helpers at the end walk those trees: folder follows child names down from a
 * parent, and names joins one level's child names with ", " so a whole level compares as a single
 * string. Each test saves all its workflows before it first asks for a root.
 */
package com.elvilix.workflow.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.elvilix.core.SessionManager;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.TaskList;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;

public class WorkflowTreeTest {

	@Rule
	public KBServerSession session = new KBServerSession();

	@Test
	public void foldersOfPublicAndPrivateWorkflowsAndMyWorkflows() throws Exception {
		// Two private and two public workflows, one of each nested under team/nightly, so both
		// groups are expected to get a "team" folder.
		save("build-main", "n");
		save("team/nightly/private-nightly", "n");
		save("release", "y");
		save("team/nightly/nightly-build", "y");
		WorkflowDataManager wdm = WorkflowDataManager.getInstance();

		DataParent root = wdm.getWorkflowRoot(true, null);
		// The public group comes first; the next line reads the two groups by index 0 and 1 on
		// that basis.
		assertEquals("Public Workflows, Private Workflows", names(root));
		DataParent publicGrp = (DataParent) root.getChildren()[0], privateGrp = (DataParent) root.getChildren()[1];
		assertEquals("release, team", names(publicGrp));
		// A slash path becomes folders, yet the leaf keeps its full path
		// "team/nightly/nightly-build" as its name.
		assertEquals("team/nightly/nightly-build", names(folder(publicGrp, "team", "nightly")));
		assertEquals("build-main, team", names(privateGrp));
		assertEquals("team/nightly/private-nightly", names(folder(privateGrp, "team", "nightly")));
		// The flat list counts all four saved workflows, public and private alike.
		assertEquals(4, wdm.getAllWorkflowsRoot(false, null).getChildren().length);
		assertTrue(wdm.getUserSecurityHash().containsKey("User|" + KBServerSession.USER));

		// My Workflows reads back as set, and setting an empty array leaves none of the earlier
		// two.
		String[] mine = { "release", "team/nightly/private-nightly" };
		wdm.setMyWorkflows(mine);
		assertArrayEquals(mine, wdm.getMyWorkflows(true));
		wdm.setMyWorkflows(new String[0]);
		assertArrayEquals(new String[0], wdm.getMyWorkflows(true));
	}

	/**
	 * A public workflow with the path of a private one is listed in its own group as well.
	 */
	@Test
	public void publicWorkflowWithThePathOfAPrivateOne() throws Exception {
		// The same path is saved once private and once public; both are expected to stay, neither
		// replacing the other.
		save("team/nightly", "n");
		save("team/nightly", "y");
		WorkflowDataManager wdm = WorkflowDataManager.getInstance();

		DataParent root = wdm.getWorkflowRoot(true, null);
		assertEquals("team/nightly", names(folder((DataParent) root.getChildren()[0], "team")));
		assertEquals("team/nightly", names(folder((DataParent) root.getChildren()[1], "team")));
		Object[] all = wdm.getAllWorkflowsRoot(false, null).getChildren();
		assertEquals(2, all.length);
		// The two flat entries must be distinct objects, not one wrapper shared by both groups.
		assertNotSame(all[0], all[1]);
	}

	/**
	 * The public flag goes both on the TaskList and as saveTaskList's third argument.
	 */
	private static void save(String name, String publicBuild) throws Exception {
		TaskList tl = new TaskList();
		tl.setName(name);
		tl.setPublicBuild(publicBuild);
		tl.setOwner(KBServerSession.USER);
		SessionManager.getSession().getDataManager().saveTaskList(tl, "", publicBuild);
	}

	/**
	 * Every step is cast to DataParent, so each name on the path must be a folder.
	 */
	private static DataParent folder(DataParent parent, String... path) {
		for (String name : path)
			parent = (DataParent) parent.getChildNamed(name);
		return parent;
	}

	/**
	 * Children are joined in the order the parent gives them, so the expected strings check child
	 * order too.
	 */
	private static String names(DataParent parent) {
		return Arrays.stream(parent.getChildren()).map(c -> ((DataObject) c).getName()).collect(Collectors.joining(", "));
	}
}
