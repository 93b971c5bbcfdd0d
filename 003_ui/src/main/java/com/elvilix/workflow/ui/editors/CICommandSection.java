/*
 * Builds and keeps up to date an editor section whose controls edit an activity's command, either
 * as one multi-line source text (default view 1) or as one control per descriptor component
 * (default view 2). setInputs throws away the section client, builds new controls and records each
 * one in an insertion-ordered map against the GUIComponent or CommandElement it edits, then
 * commits once. Any text change in an entry commits again: commitCommand walks the map in creation
 * order, turns every control into a command element and hands the whole array to the wrapper.
 * Edit-check failures are traced back through the same map to mark entries invalid. fillBody must
 * run before setInputs, because resetClient uses the toolkit stored there.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangeProvider;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormEntryAdapter;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMSectionPart;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.GUIComponent;
import com.elvilix.integration.OMUtils;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.CIWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A form section that allows editing the command settings of an activity.
 * 
 *  
 */

public class CICommandSection extends OMSectionPart implements IWorkflowConstants {

	/**
	 * Wrapper being edited, set by setInputs; commitCommand and showResolvedCommand dereference
	 * it, so they need setInputs to have run first.
	 */
	private CIWrapper input;

	/**
	 * CI model taken from the wrapper; its Command and CommandPatterns fields seed the entries
	 * when the wrapper has no edited elements.
	 */
	private ContinuousIntegration activity;

	private ActivityDescriptor activityDesc;

	IManagedForm managedForm;

	OMFormToolkit toolkit;

	Composite client;

	Hashtable actDescToComp;

	/**
	 * Maps each created control to the GUIComponent or CommandElement it stands for; its ordered
	 * keys follow creation order, which fixes the order of the committed elements.
	 */
	OMUtils.OrderedHash commandGuiElements;

	/**
	 * Shared by every entry, so a change in any one field recommits the whole command, not just
	 * that field.
	 */
	FormEntryAdapter formEntryListener;

	/**
	 * Only activation acts, opening the resolved-command dialog; enter and exit are ignored.
	 */
	IHyperlinkListener resolvedCmdListener =
		new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent arg0) {
				showResolvedCommand();
			}

			public void linkEntered(HyperlinkEvent arg0) {
			}

			public void linkExited(HyperlinkEvent arg0) {
			}
		};

	public CICommandSection(
		IManagedForm managedForm,
		OMFormToolkit toolkit,
		Composite comp) {
		super(
			managedForm,
			toolkit,
			comp,
			Section.TITLE_BAR | Section.TWISTIE | Section.DESCRIPTION);
		
		this.getSection().setText("Command");
		this.getSection().setDescription("Configure the Activity command settings.");
		this.getSection().setExpanded(true);

		commandGuiElements = new OMUtils.OrderedHash();

		// Created in the constructor so it exists before setInputs attaches it to entries.
		formEntryListener = new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry entry) {
				commitCommand();
			}
		};
	}

	/**
	 * Only stores the form, toolkit and client; the controls are built in setInputs, which
	 * replaces this client.
	 */
	protected void fillBody(
		IManagedForm managedForm,
		OMFormToolkit toolkit,
		Composite client) {
		this.managedForm = managedForm;
		this.toolkit = toolkit;
		this.client = client;
	}

	protected void registerControls() {
	}
	
	protected void unregisterControls() {
	}

	protected void initListeners() {

	}

	/**
	 * New two-column client with side margins of 0 when the toolkit draws borders and 2 otherwise,
	 * installed as the section client.
	 */
	private Composite resetClient() {
		Composite client = toolkit.createComposite(getSection());
		GridLayout layout = new GridLayout();
		layout.marginLeft =
			layout.marginRight = toolkit.getBorderStyle() != 0 ? 0 : 2;
		layout.numColumns = 2;
		
		GridData gd =
			new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
					
		client.setLayout(layout);
		client.setLayoutData(gd);
		
		return resetClient(client);
	}

	private Composite resetClient(Composite client) {
		getSection().setClient(client);
		return client;
	}

	/**
	 * Sets the activity input to edit in this section.
	 */
	public void setInputs(ActivityDescriptor activityDesc, CIWrapper ciWrapper) {

		// With either argument null, the call returns at once and leaves the previous controls and
		// input in place.
		if (activityDesc == null || ciWrapper == null)
			return;

		clearErrors();

		input = ciWrapper;
		if (ciWrapper.getParent() instanceof IModelChangeProvider) {
			((DataParent) (ciWrapper.getParent())).addModelChangedListener(this);
		}

		activity = ciWrapper.getCI();
		this.activityDesc = activityDesc;
		
		// Clearing before disposing keeps controls from the old client out of later commits and
		// error lookups.
		commandGuiElements.clear();
		this.getSection().getClient().dispose();
		Composite comp = resetClient();
		GUIComponent[] origGuiComps = activityDesc.getGUIComponents();
		GUIComponent[] guiComps = new GUIComponent[0];
		
		if (origGuiComps != null && origGuiComps.length > 0) {

			// Only label, replace pattern, type and value are copied, so the merge below can set
			// values without touching the descriptor's own components.
			guiComps = new GUIComponent[origGuiComps.length];
			
			for (int j = 0; j < origGuiComps.length; j++) {
				
				guiComps[j] = new GUIComponent();
				guiComps[j].setLabel(origGuiComps[j].getLabel());
				guiComps[j].setReplacePattern(origGuiComps[j].getReplacePattern());
				guiComps[j].setType(origGuiComps[j].getType());
				guiComps[j].setValue(origGuiComps[j].getValue());
			}
		}
		
		CIWrapper.CommandElement [] dirtyCmdElements;
		// Edited command elements stored in the wrapper for this descriptor, or null if there are
		// none.
		if ((dirtyCmdElements = input.getDirtyCommandElements(activityDesc)) != null) {
			
			// When the first copy has a value, copies are matched to edited elements by label.
			// Example: copies "Host" and "Port" and one edited "Port" element with value 8080 make
			// guiComps[1] that element's component holding {"8080"}, while "Host" keeps its copy.
			// With several matches for one label, the last wins.
			if (guiComps != null && guiComps.length > 0 && guiComps[0] != null &&
					guiComps[0].getValue() != null) {

					// override appropriate values
					for (int i = 0; i < guiComps.length; i++) {
					
						GUIComponent atGui = guiComps[i];
						
						for (int k = 0; k < dirtyCmdElements.length; k++) {
							
							GUIComponent foundGui = dirtyCmdElements[k].getGuiDescriptorComponent();
							if (foundGui.getLabel().equals(atGui.getLabel())) {
								
								// found it, override value
								guiComps[i] = foundGui;
								String [] val = new String[1];
								val[0] = new String(dirtyCmdElements[k].getValue());
								guiComps[i].setValue(val);
							}	
						}
					}
			}
			else {
								
				// create em from our command elements
				guiComps = new GUIComponent[dirtyCmdElements.length];
				// Without usable copies, the components come from the edited elements alone, one
				// per element, in their order.
				for (int k = 0; k < dirtyCmdElements.length; k++) {
				
						guiComps[k] = dirtyCmdElements[k].getGuiDescriptorComponent();
						String [] val = new String[1];	
						val[0] = new String(dirtyCmdElements[k].getValue());						
						guiComps[k].setValue(val);
				}
			}
		}

		// Same lookup as above; it decides whether the controls show edited values or descriptor
		// defaults.
		if ((dirtyCmdElements = input.getDirtyCommandElements(activityDesc)) != null) {
		
			// source view
			if (activityDesc.getDefaultView() == 1) {
			
				CIWrapper.CommandElement cmdEl = null;
					
				// The source view shows only the first edited element, and maps the control to
				// that element itself, so commits update it directly.
				cmdEl = dirtyCmdElements[0];
				FormEntry ta = FormUtils.createFormEntryMulti(comp, toolkit, "Command:", 
							false, 125);
				ta.setFormEntryListener(formEntryListener);
				ta.setValue(cmdEl.getValue(), true);
				addCommandGuiElement(ta, cmdEl);
				ta.setEditable(true);
			}
			
			// gui view
			else if (activityDesc.getDefaultView() == 2) {
				
				// Type 0 gives a plain label, 2, 64 and 128 a one-line entry (64 and 128 masked),
				// 1 a multi-line entry and 32 a hyperlink; other types get no control. A leading
				// "* " marks components that are both required and editable.
				for (int i = 0; i < guiComps.length; i++) {
					GUIComponent atGui = guiComps[i];
					String lblText = "";
					if (atGui.getLabel() != null && !atGui.getLabel().equals("")) {
						String prefix = "";
						if (atGui.isRequired() && atGui.isEditable())
							prefix = "* ";
						lblText = prefix + atGui.getLabel();
					}
	
					if (atGui.getType() == 0) {
						OMLabel fl =
							FormUtils.createOMLabel(comp, toolkit, 2, true, false);
						// Type 0 labels are not added to the map, so they never take part in
						// commits.
						if (lblText != null)
							fl.setText(lblText);
					} else if (
						atGui.getType() == 2
							|| atGui.getType() == 64
							|| atGui.getType() == 128) {
	
						FormEntry txtFE = FormUtils.createFormEntry(comp, toolkit, lblText, false);
						txtFE.setFormEntryListener(formEntryListener);
	
						if (atGui.getType() == 64 || atGui.getType() == 128)
							txtFE.getText().setEchoChar('*');
	
						// Only the first value is shown; a null first value is shown as empty.
						if (atGui.getValue()[0] == null)
							txtFE.setValue("", true);
						else
							txtFE.setValue(atGui.getValue()[0], true);
	
						txtFE.setEditable(
							atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(txtFE, atGui);
					} else if (atGui.getType() == 1) {
						FormEntry ta =
							FormUtils.createFormEntryMulti(
								comp,
								toolkit,
								lblText,
								false,
								125);
						ta.setFormEntryListener(formEntryListener);
						if (atGui.getValue()[0] == null)
							ta.setValue("", true);
						else
							ta.setValue(atGui.getValue()[0], true);
		
						ta.setEditable(
							atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(ta, atGui);
					} else if (atGui.getType() == 32) {
						OMLabel resolvedCommandLbl =
							FormUtils.createOMLabel(comp, toolkit, 2, false, true);
						resolvedCommandLbl.setText("View the resolved command string...");
						resolvedCommandLbl.addHyperlinkListener(resolvedCmdListener);
						// The hyperlink is mapped too; commitCommand gives non-entry controls the
						// value "", so it still yields a command element.
						addCommandGuiElement(resolvedCommandLbl, atGui);
					}
				}
			}
		}
		
		// no user defined command elements, use the descriptor defaults
		else {

			// source view
			if (activityDesc.getDefaultView() == 1) {
				
				// With no edited elements, the source view shows the CI's stored command or else
				// the descriptor command, backed by a new type-1 component holding the descriptor
				// command.
				FormEntry ta =
					FormUtils.createFormEntryMulti(comp, toolkit, "Command:", 
						false, 125);
				ta.setFormEntryListener(formEntryListener);
				setTextForSrcView(ta, activityDesc);

				
				// only 1 gui element
				GUIComponent guiComp = new GUIComponent();
				String [] value = new String[1];
				value[0] = activityDesc.getCommand();
				guiComp.setValue(value);
				guiComp.setEditable(getPage().canWriteToInput());
				guiComp.setType(1);
				
				addCommandGuiElement(ta, guiComp);
				ta.setEditable(getPage().canWriteToInput());
			}
		
			// gui view
			else if (activityDesc.getDefaultView() == 2) {
				
				// Here the descriptor's own components are used, not copies; if the first has no
				// value the method returns before reflow and commit, leaving the new client empty.
				guiComps = activityDesc.getGUIComponents();
				if (guiComps == null || guiComps.length <= 0 || guiComps[0] == null ||
						guiComps[0].getValue() == null)
					return;
					
				for (int i = 0; i < guiComps.length; i++) {
					GUIComponent atGui = guiComps[i];
					String [] defaultValue = atGui.getValue();
					
					String lblText = "";
					if (atGui.getLabel() != null && !atGui.getLabel().equals("")) {
						String prefix = "";
						if (atGui.isRequired() && atGui.isEditable())
							prefix = "* ";
						lblText = prefix + atGui.getLabel();
					}
	
					if (atGui.getType() == 0) {
						OMLabel fl
							= FormUtils.createOMLabel(comp, toolkit, 2, true, false);
						if (lblText != null)
							fl.setText(lblText);
					}
					
					if (atGui.getType() == 2
							|| atGui.getType() == 64
							|| atGui.getType() == 128) {
	
						FormEntry txtFE = FormUtils.createFormEntry(comp, toolkit,lblText,  false);
						txtFE.setFormEntryListener(formEntryListener);
	
						if (atGui.getType() == 64 || atGui.getType() == 128)
							txtFE.getText().setEchoChar('*');

						// Shows the value saved under this component's replace pattern, or the
						// default when none is found.
						setTextForGuiView(txtFE, atGui.getReplacePattern(), defaultValue);
						txtFE.setEditable(
							atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(txtFE, atGui);
					} 
					else if (atGui.getType() == 1) {
						FormEntry ta = FormUtils.createFormEntryMulti(comp, toolkit,lblText,
										false, 125);
						ta.setFormEntryListener(formEntryListener);
						setTextForGuiView(ta, atGui.getReplacePattern(), defaultValue);
						ta.setEditable(
							atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(ta, atGui);
					} 
					else if (atGui.getType() == 32) {
						
						OMLabel resolvedCommandLbl =
							FormUtils.createOMLabel(comp, toolkit, 2, false, true);
						resolvedCommandLbl.setText("View the resolved command string...");
						resolvedCommandLbl.addHyperlinkListener(resolvedCmdListener);
						addCommandGuiElement(resolvedCommandLbl, atGui);
					}
				}
			}
		}
		// Committing after building stores the shown values, defaults included, in the wrapper.
		reflow((Composite)this.getSection().getClient());
		// store the field values
		commitCommand();
	}

	public void update(Object input) {
	}
	
	/**
	 * Uses the CI's stored command unless it is null or empty, then the descriptor's command;
	 * non-entry controls are ignored.
	 */
	public void setTextForSrcView(Object guiComponent, ActivityDescriptor activityDesc) {
		if(!(guiComponent instanceof FormEntry))
			return;
		
		String txt = null;
		if(activity.Command != null) {
				 txt = activity.Command;
		}

		if(txt == null || txt.equals(""))
			txt = activityDesc.getCommand();

		((FormEntry)guiComponent).setValue(txt, true);
	}
	
	/**
	 * Each stored pattern entry holds the pattern, "&&", then the value; the first entry
	 * containing pattern plus "&&" wins and its first occurrence is removed. replaceFirst reads
	 * that text as a regular expression.
	 */
	public void setTextForGuiView(Object guiComponent, String pattern, String [] defaultValue) {
		String txt = "";
		if(pattern != null && !pattern.equals("") && activity.CommandPatterns != null && 
					activity.CommandPatterns.length > 0) {
			
			String [] cmdPatterns = activity.CommandPatterns;
			for (int i = 0; i < cmdPatterns.length; i++) {
				if (cmdPatterns[i].indexOf(pattern + "&&") >= 0) {
					txt = cmdPatterns[i].replaceFirst(pattern + "&&", "");
					if(txt.indexOf("\\\\") >= 0) {
						int slashIdx = 0;
						// Every run of backslashes collapses to one, because each pass turns the
						// first pair into a single backslash: four become three, then two, then
						// one.
						while((slashIdx = txt.indexOf("\\\\")) >= 0) {
							txt = txt.substring(0, slashIdx) + "\\" + txt.substring(slashIdx + 2);
						}
					}
					break;
				}
			}
		} 
		
		// An empty result, whether unmatched or matched with an empty value, falls back to the
		// first default value, which may itself be null.
		if(txt.equals("") && defaultValue != null) {
				txt = defaultValue[0];
		}
		
		if(guiComponent instanceof FormEntry)
			((FormEntry)guiComponent).setValue(txt, true);
	}
	
	/**
	 * Keys a control with a descriptor component; commitCommand builds a new element for it
	 * through the wrapper.
	 */
	private void addCommandGuiElement(Object guiObject, GUIComponent guiComponent) {
		commandGuiElements.put(guiObject, guiComponent);
	}
	
	/**
	 * Keys a control with an existing element; commitCommand sets its value in place.
	 */
	private void addCommandGuiElement(Object guiObject, CIWrapper.CommandElement cmdElement) {
		commandGuiElements.put(guiObject, cmdElement);
	}
	
	/**
	 * Builds one element per mapped control in creation order, each taking its entry's text or ""
	 * for non-entries, passes the array to the wrapper, and clears errors on success or marks
	 * failed fields on an edit-check failure.
	 */
	private void commitCommand() {
		
		try {
			
			// construct
			Vector commandElements = new Vector();
			Vector orderedKeys = commandGuiElements.getOrderedKeys();
			
			for (int i = 0; i < orderedKeys.size(); i++) {
				
				Object guiObj = orderedKeys.elementAt(i);
				
				if (guiObj != null) {
					
					String value = "";

					if (guiObj instanceof FormEntry)
						value = ((FormEntry)guiObj).getValue();
					
					CIWrapper.CommandElement ce = null;
					
					if (commandGuiElements.get(guiObj) instanceof CIWrapper.CommandElement) {
						ce = (CIWrapper.CommandElement)commandGuiElements.get(guiObj);
					}
					else {
						GUIComponent guiComp = (GUIComponent)commandGuiElements.get(guiObj);
						ce = input.constructCommandElement(guiComp);
					}

					try {
						// A DataException only warns the user; the element is still added below.
						ce.setValue(value);
						
					} catch(DataException de) {
						MessageDialog.openWarning(
								  getShell(),
								  "Encountered Problem Storing Data",
								  de.getMessage());
					}
					
					commandElements.add(ce);
					
				}
			}	
					
			input.setCommand(activityDesc,
				(CIWrapper.CommandElement[])(commandElements.toArray(new CIWrapper.CommandElement[commandElements.size()])));
			
			clearErrors();
		} catch (EditCheckException ece) {
			clearErrors();
			showErrors(ece);
		}
	}
	
	/**
	 * Only a non-empty Vector of failures is handled; each failed element is reduced to its
	 * component, and the control is found by identity against the map's values.
	 */
	private void showErrors(EditCheckException ece) {

		if (ece.getFailedObject() == null)
			return;
		
		Object failedObj = ece.getFailedObject();
		
		// only a vector of failed objects is handled
		if (failedObj instanceof Vector && ((Vector)failedObj).size() > 0) {
			
			for (int i = 0; i < ((Vector)failedObj).size(); i++) {
			
					Object atFail = ((Vector)failedObj).elementAt(i);
					
					if (atFail instanceof CIWrapper.CommandElement)
						atFail = ((CIWrapper.CommandElement)atFail).getGuiDescriptorComponent();
					
					if (atFail instanceof GUIComponent) {
						
						Object key = null;
						Object value = null;
						
						// Values that are elements are reduced to their components so both kinds
						// of map entry compare against the failed component.
						for (Enumeration en = commandGuiElements.keys(); en.hasMoreElements();) {
						
							key = en.nextElement();
							value = commandGuiElements.get(key);
							if (value instanceof CIWrapper.CommandElement)
								value = ((CIWrapper.CommandElement)value).getGuiDescriptorComponent();
							
							if (value == atFail)
								break;
						}
						
						if (key != null && key instanceof FormEntry) {
							String msg = "The \"" + ((GUIComponent)value).getLabel() + "\" field is REQUIRED for \"" 
								+activityDesc.getName() + "\" Activities. Please enter a valid value.";						
							((FormEntry)key).setInvalid(msg);
							addError(key, msg);
						}
					}
			}
		}
	}
	
	/**
	 * Resets every entry in the map to valid and drops its error, after clearing the page's error
	 * list.
	 */
	private void clearErrors() {
		clearAllErrors();
		for (Enumeration en = commandGuiElements.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			if (key instanceof FormEntry) {
				((FormEntry) key).setValid();
				removeError(key);
			}
		}
	}
	
	private void showResolvedCommand() {
		MessageDialog.openInformation(
			getShell(),
			"Resolved Command String",
			input.getGUIDisplayCommandString());
	}
	
	/**
	 * When the input's parent reports change type 1 and lists this exact input among the changed
	 * objects, all errors are cleared.
	 */
	public void modelChanged(IModelChangedEvent event) {
		
		if (isDisposed())
			return;
		
		if (event.getChangeProvider() == input.getParent()
			&& event.getChangeType() == 1) {

			Object[] removed = event.getChangedObjects();
			if (removed != null) {
				for (int i = 0; i < removed.length; i++) {
					if (removed[i] != null && removed[i] == input) {
						clearAllErrors();
						return;
					}
				}
			}
		} 
	}
	
	/**
	 * Walks from the client up through its parents, stopping below the first ScrolledForm: redraw
	 * is turned off, each composite is laid out and the form reflowed, then redraw is turned back
	 * on, so the screen is not repainted between layouts.
	 */
	protected void reflow(Composite client) {
		
		Composite c = client;
		 //Turn the redraw off until the layout ends
		while (c != null) {
			c.setRedraw(false);
			c = c.getParent();
			if (c instanceof ScrolledForm)
				break;
		}
		c = client;
		 //Request layout for all composites until
		 //one of the ScrolledForm is found
		while (c != null) {
			c.layout(true);
			c = c.getParent();
			if (c instanceof ScrolledForm) {
				((ScrolledForm) c).reflow(true);
				break;
			}
		}
		c = client;
		 //Turn the redraw back on
		while (c != null) {
			c.setRedraw(true);
			c = c.getParent();
			if (c instanceof ScrolledForm)
				break;
		}
	}
}
