/*
 * Keeps a list of item objects beside the combo's labels, so that a selection index maps back to
 * its object. Every method that changes the items updates both the list and the combo.
 */
package com.elvilix.core.ui.controls;

import com.elvilix.core.ui.OMLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * A combo of strings or model objects; objects show their label.
 */
public class OMCombo {

	private static final OMLabelProvider LABELS = new OMLabelProvider();

	private Combo combo;
	/**
	 * The object at index i is the item shown at combo index i, and getSelection relies on this.
	 */
	private List<Object> items = new ArrayList<Object>();

	public OMCombo(Combo combo) {
		this.combo = combo;
	}

	public Control getControl() {
		return combo;
	}

	public void add(String item) {
		items.add(item);
		combo.add(item);
	}

	public void setItems(String[] items) {
		// Strings are their own labels, so the same array fills both the list and the combo.
		this.items = new ArrayList<Object>(Arrays.asList(items));
		combo.setItems(items);
	}

	public void setItems(List<?> items) {
		removeAll();
		for (Object item : items) {
			this.items.add(item);
			// Labels come from one shared label provider; two objects with the same label show
			// twice and can be told apart only by index.
			combo.add(LABELS.getText(item));
		}
	}

	public void removeAll() {
		items.clear();
		combo.removeAll();
	}

	/**
	 * The selected item object, or null.
	 */
	public Object getSelection() {
		int index = combo.getSelectionIndex();
		// A selection index of -1 means that no item is selected, and it maps to null.
		return index >= 0 ? items.get(index) : null;
	}

	public String getSelectionString() {
		return combo.getText();
	}

	public int getSelectionIndex() {
		return combo.getSelectionIndex();
	}

	public int indexOf(String label) {
		return combo.indexOf(label);
	}

	public void select(int index) {
		combo.select(index);
	}

	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
	}

	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}

	public void setLayoutData(Object layoutData) {
		combo.setLayoutData(layoutData);
	}
}
