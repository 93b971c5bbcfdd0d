/*
 * Keeps a Vector of HistoryWrapper entries and applies each add or remove both to that list and
 * straight to the TableViewer, so the table changes without a full refresh. getElements hands back
 * an array copy of the list whatever parent is passed, and removeAll empties the list and clears
 * the viewer's input.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.workflow.core.models.HistoryWrapper;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class HistoryContentProvider implements IStructuredContentProvider,IHistoryViewer {

	Vector hists;
	private HistoryWrapper hw;
	private TableViewer tableViewer;

	public HistoryContentProvider(HistoryWrapper hw, TableViewer tableViewer) {
		this.hists = new Vector();
		this.hw=hw;
		this.tableViewer=tableViewer;
	}

	public void inputChanged(Viewer v, Object old, Object newInput) {
		System.out.println("Input Changed");
	}

	public void dispose() {
	}

	/**
	 * The parent argument is ignored; the viewer only ever sees what addHistory has put in hists.
	 */
	public Object[] getElements(Object parent) {
		return hists.toArray();
	}

	public void addHistory(HistoryWrapper hw) {
		hists.add(hw);
		tableViewer.add(hw);
	}

	public void removeHistory(HistoryWrapper hw) {
		hists.remove(hw);
		tableViewer.remove(hw);
	}

	public void updateHistory(HistoryWrapper hw) {
		tableViewer.update(hw, null);
	}
	public void removeAll(){
		hists.removeAllElements();
		tableViewer.setInput(null);
		tableViewer.refresh();
	}
}
