/*
 * Each test builds UI framework objects directly, with no workbench, and checks one rule through
 * their public calls: sorter order, zero-filled build number comparison, tree walking, when an
 * input action runs, and when a form editor is dirty. The subclasses here supply only the abstract
 * hooks, so the behaviour checked is that of the base classes.
 */
package com.elvilix.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvilix.core.events.ModelChangedEvent;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.core.ui.editors.OMFormEditor;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.junit.Test;

/**
 * Rules of the UI framework that the workflow views, editors and actions rest on, checked without a workbench.
 */
public class UIRulesTest {

	@Test
	public void sorterOrdersByLabelAndTurnsOnASecondClick() {
		OMSorter sorter = new OMSorter();
		// Before any doSort, "a" sorts before "b"; doSort(0) reverses that, and doSort(3) makes
		// column 3 the sort column with "a" first again.
		assertTrue(sorter.compare(null, "a", "b") < 0);
		sorter.doSort(0);
		assertTrue(sorter.compare(null, "a", "b") > 0);
		sorter.doSort(3);
		assertEquals(3, sorter.column);
		assertTrue(sorter.compare(null, "a", "b") < 0);
	}

	@Test
	public void buildNumbersCompareAsNumbersOnceZeroFilled() {
		assertTrue(StringUtil.isInteger("12"));
		assertFalse(StringUtil.isInteger("12a"));
		assertFalse(StringUtil.isInteger(null));
		// Compared as plain strings, "9-..." sorts after "10-..." because '9' is greater than '1';
		// after zeroFill with 1 it sorts before.
		assertTrue(StringUtil.zeroFill("9-2024-01-02", 1).compareTo("10-2024-01-01") < 0);
	}

	@Test
	public void contentProviderWalksADataParentTree() {
		DataParent root = new DataParent(null, "root");
		DataParent workflow = new DataParent(root, "wf");
		root.addChild(workflow);
		workflow.addChild("leaf");
		OMContentProvider provider = new OMContentProvider();
		// Only the child added with addChild is an element of root; a plain string and a
		// DataParent with no children both report none, and a null input yields an empty array.
		assertArrayEquals(new Object[] { workflow }, provider.getElements(root));
		assertTrue(provider.hasChildren(workflow));
		assertSame(root, provider.getParent(workflow));
		assertFalse(provider.hasChildren("leaf"));
		assertFalse(provider.hasChildren(new DataParent(null, "empty")));
		assertEquals(0, provider.getElements(null).length);
	}

	/**
	 * Accepts only inputs whose name starts with "wf", and records each doAction so the test can
	 * see whether it ran and on what.
	 */
	private static class InputAction extends AbstractInputActionDelegate {
		int runs;
		DataParent ranOn;
		List<DataParent> ranOnAll;

		InputAction(DataParent input) {
			this.input = input;
		}

		protected boolean validateInputType() {
			return input != null && input.getName().startsWith("wf");
		}

		protected void doAction() {
			runs++;
			ranOn = input;
			ranOnAll = inputList;
		}
	}

	@Test
	public void inputActionRunsOnValidInputFromConstructorOrSelection() {
		DataParent wf = new DataParent(null, "wf1");
		InputAction action = new InputAction(wf);
		action.run();
		assertSame(wf, action.ranOn);

		// With no constructor input and no selection, run still reaches doAction once.
		InputAction noInput = new InputAction(null);
		noInput.run();
		assertEquals(1, noInput.runs);

		DataParent wf2 = new DataParent(null, "wf2");
		DataParent folder = new DataParent(null, "folder");
		InputAction selected = new InputAction(null);
		// The string is dropped from the selection: input becomes wf2, the first DataParent, and
		// inputList holds both DataParents in selection order.
		selected.selectionChanged(null, new StructuredSelection(new Object[] { "text", wf2, folder }));
		selected.run(null);
		assertSame(wf2, selected.ranOn);
		assertEquals(Arrays.asList(wf2, folder), selected.ranOnAll);

		// A lone "folder" fails validateInputType and an empty selection gives no input, so the
		// count stays at 1.
		selected.selectionChanged(null, new StructuredSelection(folder));
		selected.run(null);
		selected.selectionChanged(null, StructuredSelection.EMPTY);
		selected.run(null);
		assertEquals(1, selected.runs);
	}

	@Test
	public void editorStaysDirtyUntilItsInputIsSaved() {
		final IEditorInput input = (IEditorInput) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorInput.class }, (proxy, method, args) -> null);
		OMFormEditor editor = new OMFormEditor() {
			{
				setInput(input);
			}

			protected IEditorInput unmarshallTgtFile(String tgtFile) {
				return null;
			}

			protected void castEditorInput(IEditorInput editorInput) {
			}

			protected void setEditorTitle(boolean readOnly) {
			}

			protected void addPages() {
			}

			public void doSave(IProgressMonitor monitor) {
			}
		};
		assertFalse(editor.isDirty());
		editor.forceSaveNeeded();
		// Neither an event from another object nor code 1 from the input clears the forced dirty
		// state; only code 3 from the input itself does.
		editor.modelChanged(new ModelChangedEvent(new DataParent(null, "child"), 3, null, null));
		editor.modelChanged(new ModelChangedEvent(input, 1, null, null));
		assertTrue(editor.isDirty());
		editor.modelChanged(new ModelChangedEvent(input, 3, null, null));
		assertFalse(editor.isDirty());
	}
}
