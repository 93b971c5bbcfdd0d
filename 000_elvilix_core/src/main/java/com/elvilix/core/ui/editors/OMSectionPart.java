/*
 * Builds a form section that adds itself to the managed form and fills a two-column client, and
 * gives subclasses helpers for read-only controls, dirty marking and errors. The constructor calls
 * fillBody, then registerControls, then initListeners, so subclasses must create their controls
 * before they register them or hook listeners to them. Errors go into the page's shared error map,
 * and each section also keeps its own keys so it can clear just what it added.
 */
package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.ui.OMFormToolkit;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;

/**
 * A section of a form part, added to the managed form by its constructor, which then builds the content in a
 * two-column client: fillBody, registerControls and initListeners.
 */
public abstract class OMSectionPart extends SectionPart implements IModelChangedListener {

	/**
	 * The keys this section put into the page's error map; clearAllErrors removes only these and
	 * leaves the errors of other parts.
	 */
	private Set<Object> errorKeys = new HashSet<Object>();

	public OMSectionPart(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent, int sectionStyle) {
		super(parent, toolkit, sectionStyle);
		FormUtils.setLayoutData(getSection(), 1, true, 0);
		Composite client = toolkit.createComposite(getSection());
		client.setLayout(new GridLayout(2, false));
		getSection().setClient(client);
		// The part joins the managed form before fillBody runs, so getManagedForm and getPage
		// already work in fillBody, registerControls and initListeners.
		managedForm.addPart(this);
		fillBody(managedForm, toolkit, client);
		registerControls();
		initListeners();
	}

	protected abstract void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite client);

	protected abstract void registerControls();

	protected abstract void unregisterControls();

	protected abstract void initListeners();

	public void modelChanged(IModelChangedEvent event) {
	}

	public void dispose() {
		// Controls are unregistered before super.dispose, while the section is still alive.
		unregisterControls();
		super.dispose();
	}

	public void expandSection(boolean expand) {
		getSection().setExpanded(expand);
		// Reflowing lets the form lay itself out again, because expanding or collapsing changes
		// the section's height.
		getManagedForm().reflow(true);
	}

	public boolean isDisposed() {
		return getSection().isDisposed();
	}

	protected OMFormPage getPage() {
		return (OMFormPage) getManagedForm().getContainer();
	}

	protected Shell getShell() {
		return getSection().getShell();
	}

	/**
	 * Disables the control if the editor input is read-only for the user.
	 */
	protected void registerControl(Control control) {
		// This only disables controls; a writable input leaves them as they were.
		if (!getPage().canWriteToInput())
			control.setEnabled(false);
	}

	protected void unregisterControl(Control control) {
	}

	protected void fireSaveNeeded() {
		markDirty();
	}

	protected void addError(Object key, String message) {
		// A key that is added twice is kept once in the set, and its message in the page map is
		// replaced.
		errorKeys.add(key);
		getPage().errors.put(key, message);
	}

	protected void removeError(Object key) {
		errorKeys.remove(key);
		getPage().errors.remove(key);
	}

	/**
	 * Removes the errors of this section.
	 */
	protected void clearAllErrors() {
		for (Object key : errorKeys)
			getPage().errors.remove(key);
		// After the loop the set is emptied, so a second call does nothing.
		errorKeys.clear();
	}
}
