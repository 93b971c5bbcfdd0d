/*
 * Builds and maintains the Command section of a workflow activity editor. setInputs disposes the
 * section's client and rebuilds its controls from an ActivityDescriptor and a TaskWrapper, either
 * as one multi-line command entry or as one control per descriptor GUI component, preferring
 * values already stored on the task. Each created control is recorded in an ordered map against
 * the GUIComponent or CommandElement it edits. Any text change, and the end of every rebuild, runs
 * commitCommand, which reads the controls in creation order, turns them into command elements and
 * hands them to the TaskWrapper. Validation failures arrive as an EditCheckException and are shown
 * as invalid entries.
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
import com.elvilix.generated.GUIComponent;
import com.elvilix.generated.Task;
import com.elvilix.integration.OMUtils;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.TaskWrapper;
import com.elvilix.workflow.core.models.TaskWrapper.CommandElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CommandSection extends OMSectionPart implements IWorkflowConstants {
	
	private TaskWrapper input;
	private Task activity;
	private ActivityDescriptor activityDesc;

	/**
	 * Set by fillBody; setInputs needs toolkit here to build a new client, so fillBody must have
	 * run before the first setInputs call.
	 */
	IManagedForm managedForm;
	OMFormToolkit toolkit;
	Composite client;
	Hashtable actDescToComp;
	
	/**
	 * Maps each created widget (FormEntry or OMLabel) to the GUIComponent or CommandElement it
	 * edits; its insertion order fixes the order of elements passed to setCommand.
	 */
	OMUtils.OrderedHash commandGuiElements;
	FormEntryAdapter formEntryListener;
	
	public CommandSection(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent) {
		super(managedForm, toolkit, parent, Section.TITLE_BAR | Section.DESCRIPTION);
		getSection().setText("Command");
		getSection().setDescription("Configure the Activity command settings.");
		
		commandGuiElements = new OMUtils.OrderedHash();
		// Shared by every FormEntry in the section, so a change in any one entry recommits the
		// whole command, not just that field.
		formEntryListener = new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry entry) {
				commitCommand();
			}
		};
	}
	
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite client) {
		this.managedForm = managedForm;
		this.toolkit = toolkit;
		this.client = client;
	}
	
	protected void registerControls() {
		// do nothing
	}
	
	protected void unregisterControls() {
		// do nothing
	}
	
	protected void initListeners() {
		// do nothing
	}
	
	private Composite resetClient() {
		Composite client = toolkit.createComposite(getSection());
		TableWrapLayout layout = new TableWrapLayout();
		// A border style other than SWT.NULL gets no side margin; otherwise 2 pixels are left on
		// each side.
		layout.leftMargin = layout.rightMargin = toolkit.getBorderStyle() != SWT.NULL ? 0 : 2;
		layout.numColumns = 2;
		client.setLayout(layout);
		return resetClient(client);
	}
	
	private Composite resetClient(Composite client) {
		getSection().setClient(client);
		return client;
	}

	/**
	 * Returns without touching the section if either argument is null, so the previous controls
	 * stay on screen in that case.
	 */
	public void setInputs(ActivityDescriptor activityDesc, TaskWrapper taskWrapper) {
		if(!(activityDesc != null && taskWrapper != null)) {
			return;
		}
		input = taskWrapper;
		// Registers for model events only when the parent is a change provider; modelChanged
		// depends on this to clear errors when the task is removed.
		if (taskWrapper.getParent() instanceof IModelChangeProvider) {
			((DataParent) taskWrapper.getParent()).addModelChangedListener(this);
		}
		activity = taskWrapper.getTask();
		this.activityDesc = activityDesc;
		// Cleared before the rebuild so no widget from the disposed client is read by
		// commitCommand or matched by showErrors.
		commandGuiElements.clear();
		// dispose the previous client and build a fresh one
		getSection().getClient().dispose();
		Composite comp = resetClient();
		
		GUIComponent[] origGuiComps = activityDesc.getGUIComponents();
		GUIComponent[] guiComps = new GUIComponent[0];
		
		// MUST clone array passed in from ActivityDescriptor
		if(origGuiComps != null && origGuiComps.length > 0) {
			// The copies carry only label, replace pattern, type and value, so setValue below
			// changes the copies and leaves the descriptor's own components as they were.
			guiComps = new GUIComponent[origGuiComps.length];
			for(int j=0;j<origGuiComps.length;j++) {
				guiComps[j] = new GUIComponent();
				guiComps[j].setLabel(origGuiComps[j].getLabel());
				guiComps[j].setReplacePattern(origGuiComps[j].getReplacePattern());
				guiComps[j].setType(origGuiComps[j].getType());
				guiComps[j].setValue(origGuiComps[j].getValue());
			}
		}
		
		CommandElement[] dirtyCmdElements;
		// Dirty elements are values already stored on the task for this descriptor; when present
		// they take precedence over descriptor defaults.
		if((dirtyCmdElements = input.getDirtyCommandElements(activityDesc)) != null) {
			// The label merge runs only when the first cloned component has a value array;
			// otherwise the dirty components are rendered as they are.
			if (guiComps != null && guiComps.length > 0 && guiComps[0] != null && guiComps[0].getValue() != null) {
				// customize gui component to
				//      accommodate the dirty one
				//      by holding the same type
				//      and label
				//      and setting the value
				//      to be the dirty one's value
				for(int i=0;i<guiComps.length;i++) {
					GUIComponent atGui = guiComps[i];
					String[] val = atGui.getValue();
					for(int k=0;k<dirtyCmdElements.length;k++) {
						GUIComponent foundGui = dirtyCmdElements[k].getGuiDescriptorComponent();
						// Components are matched by label. A matching slot is replaced by the
						// dirty element's own GUIComponent, holding its value as a one-element
						// array; if two dirty elements share a label, the later one wins. For
						// example, a cloned "Host" with value {"a"} and a dirty "Host" element
						// valued "b" leave slot i as the dirty component with {"b"}.
						if( (foundGui.getLabel().equals(atGui.getLabel())) ) {
							guiComps[i] = foundGui;
							val = new String[1];
							val[0] = new String(dirtyCmdElements[k].getValue());
							guiComps[i].setValue(val);
						}
					}
				}
			} else {
				// we got NO default gui information
				// we got a 'dirty' command
				//   SO
				//   render the dirty one as is
				guiComps = new GUIComponent[dirtyCmdElements.length];
				for(int k=0;k<dirtyCmdElements.length;k++) {
					guiComps[k] = dirtyCmdElements[k].getGuiDescriptorComponent();
					String[] val = new String[1];
					val[0] = new String(dirtyCmdElements[k].getValue());
					guiComps[k].setValue(val);
				}
			}
		}
		
		if((dirtyCmdElements = input.getDirtyCommandElements(activityDesc)) != null) {
			// View 1 shows one multi-line "Command:" entry holding the first dirty element's
			// value, and maps it to that CommandElement itself, so commitCommand reuses the
			// element instead of constructing one.
			if(activityDesc.getDefaultView() == 1) {
				CommandElement cmdEl = dirtyCmdElements[0];
				FormEntry ta = FormUtils.createFormEntryMulti(comp, toolkit, "Command:", false, 125);
				ta.setFormEntryListener(formEntryListener);
				ta.setValue(cmdEl.getValue(), true);
				addCommandGuiElement(ta,cmdEl);
				ta.setEditable(true);
			} 
			else if(activityDesc.getDefaultView() == 2) {
				// Each rendered component needs a non-null value array with at least one slot,
				// since getValue()[0] is read directly; a null first slot is shown as an empty
				// string.
				for(int i=0;i<guiComps.length;i++) {
					GUIComponent atGui = guiComps[i];
					String lblText = "";
					if(atGui.getLabel() != null && !atGui.getLabel().equals("")) {
						String prefix = "";
						// The "* " marker appears only on components that are both required and
						// editable, so a required read-only field shows no marker.
						if(atGui.isRequired() && atGui.isEditable()) {
							prefix = "* ";
						}
						lblText = prefix + atGui.getLabel();
					}
					
					// HEADER LABEL
					if(atGui.getType() == 0) {
						OMLabel fl = FormUtils.createOMLabel(comp, toolkit, 2, true, false);
						if(lblText != null) fl.setText(lblText);
					}
					
					// single-line text, masked for password types
					else if(
							 atGui.getType() == 2 ||
							 atGui.getType() == 64 ||
							 atGui.getType() == 128) {
						
						FormEntry txtFE = FormUtils.createFormEntry(comp, toolkit, lblText, false);
						txtFE.setFormEntryListener(formEntryListener);
						// Types 64 and 128 share the single-line branch but mask typed characters
						// with '*'.
						if(atGui.getType() == 64 ||
								atGui.getType() == 128) {
							txtFE.getText().setEchoChar('*');
						}
						if(atGui.getValue()[0] == null) {
							txtFE.setValue("", true);
						} else {
							txtFE.setValue(atGui.getValue()[0], true);
						}
						// A field is editable only if its component allows it and the page can
						// write to its input.
						txtFE.setEditable(atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(txtFE, atGui);
					}
					
					// MULTIPLE-LINE INPUT
					else if(atGui.getType() == 1) {
						FormEntry ta = FormUtils.createFormEntryMulti(comp, toolkit, lblText, false, 125);
						ta.setFormEntryListener(formEntryListener);
						if(atGui.getValue()[0] == null) {
							ta.setValue("", true);
						} else {
							ta.setValue(atGui.getValue()[0], true);
						}
						ta.setEditable(atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(ta, atGui);
					}
					
					// spinner input (NOT CURRENTLY SUPPORTED)
					else if(atGui.getType() == 16) {
						//NEED TO FIX THESE WITH PATTERN REPLACMENT TO ENABLE 'STEP' TOO
					}
					
					// link showing the resolved command
					else if(atGui.getType() == 32) {
						// The link is stored in the map, so commitCommand still produces an
						// element for it, with an empty value because it is not a FormEntry.
						OMLabel resolvedCommandLbl = FormUtils.createOMLabel(comp, toolkit, 2, false, true);
						resolvedCommandLbl.setText("View the resolved command string...");
						resolvedCommandLbl.addHyperlinkListener(resolvedCmdListener);
						addCommandGuiElement(resolvedCommandLbl, atGui);
					}
				}
			}
		} 
		// no dirty command: build the controls from the descriptor defaults
		else {
			if(activityDesc.getDefaultView() == 1) {
				FormEntry ta = FormUtils.createFormEntryMulti(comp, toolkit, "Command:", false, 125);
				ta.setFormEntryListener(formEntryListener);
				// The entry shows the task's own command if it is non-empty and falls back to the
				// descriptor's command otherwise.
				setTextForSrcView(ta, activityDesc);
				
				// wrap the command in a GUIComponent so commitCommand handles it like the GUI view
				GUIComponent guiComp = new GUIComponent();
				String[] value = {activityDesc.getCommand()};
				guiComp.setValue(value);
				guiComp.setEditable(getPage().canWriteToInput());
				guiComp.setType(1);
				
				addCommandGuiElement(ta, guiComp);
				ta.setEditable(getPage().canWriteToInput());
			}
			else if(activityDesc.getDefaultView() == 2) {
				// This branch renders the descriptor's own components rather than the clones,
				// since there are no dirty values to write into them.
				guiComps = activityDesc.getGUIComponents();
				// With no usable components the map stays empty, so the commit below sends an
				// empty element array to setCommand.
				if(guiComps == null || guiComps.length <= 0 || guiComps[0] == null) {
					// must be a GUI view - but this activity doesn't support it

					// enforces "defaults" set on Command Section
					reflow((Composite)getSection().getClient());
					commitCommand();
					return;
				}
				for(int i=0;i<guiComps.length;i++) {
					GUIComponent atGui = guiComps[i];
					String[] defaultValue = atGui.getValue();
					String lblText = "";
					if(atGui.getLabel() != null && !atGui.getLabel().equals("")) {
						String prefix = "";
						if(atGui.isRequired() && atGui.isEditable()) {
							prefix = "* ";
						}
						lblText = prefix + atGui.getLabel();
					}
					
					// HEADER LABEL
					if(atGui.getType() == 0) {
						OMLabel fl = FormUtils.createOMLabel(comp, toolkit, 2, true, false);
						if(lblText != null) fl.setText(lblText);
					}
					
					// single-line text, masked for password types
					if( atGui.getType() == 2 ||
							 atGui.getType() == 64 ||
							 atGui.getType() == 128) {
						FormEntry txtFE = FormUtils.createFormEntry(comp, toolkit, lblText, false);
						txtFE.setFormEntryListener(formEntryListener);
						if(atGui.getType() == 64 ||
								atGui.getType() == 128) {
							txtFE.getText().setEchoChar('*');
						}
						// The text is the task's stored value for this component's replace pattern
						// when one is found, otherwise the first default value.
						setTextForGuiView(txtFE, atGui.getReplacePattern(), defaultValue);
						txtFE.setEditable(atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(txtFE, atGui);
					}
					
					// MULTIPLE-LINE INPUT
					else if(atGui.getType() == 1) {
						FormEntry ta = FormUtils.createFormEntryMulti(comp, toolkit, lblText, false, 125);
						ta.setFormEntryListener(formEntryListener);
						setTextForGuiView(ta, atGui.getReplacePattern(), defaultValue);
						ta.setEditable(atGui.isEditable() && getPage().canWriteToInput());
						addCommandGuiElement(ta, atGui);
					}
					
					// spinner input (NOT CURRENTLY SUPPORTED)
					else if(atGui.getType() == 16) {
						//NEED TO FIX THESE WITH PATTERN REPLACMENT TO ENABLE 'STEP' TOO
					}
					
					// link showing the resolved command
					else if(atGui.getType() == 32) {
						OMLabel resolvedCommandLbl = FormUtils.createOMLabel(comp, toolkit, 2, false, true);
						resolvedCommandLbl.setText("View the resolved command string...");
						resolvedCommandLbl.addHyperlinkListener(resolvedCmdListener);
						addCommandGuiElement(resolvedCommandLbl, atGui);
					} else {
						//NOT SUPPORTED CURRENTLY
					}
				}
				
			}
		}
		// Relayout runs before commitCommand so the new controls exist and are sized before any
		// error markers are set on them.
		reflow((Composite)getSection().getClient());
		commitCommand();
	}
	
	public void update(Object input) {
	}
	
	public void setTextForSrcView(Object guiComponent, ActivityDescriptor activityDesc) {
		if(!(guiComponent instanceof FormEntry)) return;
		String txt = null;
		// A null or empty task command both count as unset and fall through to the descriptor
		// command.
		if(activity.getCommand() != null) {
			txt = activity.getCommand();
		}
		if(txt == null || txt.equals("")) {
			txt = activityDesc.getCommand();
		}
		((FormEntry)guiComponent).setValue(txt, true);
	}
	
	/**
	 * Looks for the first task command pattern containing pattern followed by "&&", and keeps what
	 * is left after removing the first match of that text, which replaceFirst treats as a regular
	 * expression. For example, pattern "HOST" and the stored entry "HOST&&server1" give "server1".
	 */
	public void setTextForGuiView(Object guiComponent, String pattern, String[] defaultValue) {
		String txt = "";
		if(pattern != null && !pattern.equals("")) {
			if(activity.getCommandPatterns() != null && activity.getCommandPatterns().length > 0) {
				String[] cmdPatterns = activity.getCommandPatterns();
				for(int i=0;i<cmdPatterns.length;i++) {
					// Matching uses indexOf, so the pattern may appear anywhere in the entry, not
					// only at its start.
					if(cmdPatterns[i].indexOf(pattern+"&&") >= 0) {
						txt = cmdPatterns[i].replaceFirst(pattern+"&&","");
						
						// collapse each pair of escaped backslashes into a single backslash
						if(txt.indexOf("\\\\\\\\") >= 0) {
							String[] parts = txt.split("\\\\\\\\");
							String delimiter = "\\";
							StringBuilder sb = new StringBuilder();
							for (String value : parts) {
								sb.append(value).append(delimiter);
							}
							int length = sb.length();
							if (length > 0) {
								// Drops the single backslash appended after the last part.
								sb.setLength(length - delimiter.length());
							}
							txt = sb.toString();
						}
						break;
					}
				}
			}
		}
		// A stored value that is an empty string counts as not found here, so the default is shown
		// in its place; a null default array leaves the field empty.
		if(txt.equals("") && defaultValue != null) {
			txt = defaultValue[0];
		}
		if(guiComponent instanceof FormEntry) {
			((FormEntry)guiComponent).setValue(txt, true);
		}
	}
	
	private void addCommandGuiElement(Object guiObject, GUIComponent guiComponent) {
		commandGuiElements.put(guiObject, guiComponent);
	}
	
	private void addCommandGuiElement(Object guiObject, CommandElement cmdElement) {
		commandGuiElements.put(guiObject, cmdElement);
	}
	
	private void commitCommand() {
		
		try {
			Object guiObj;
			String value;
			Vector commandElements = new Vector();
			Vector orderedKeys = commandGuiElements.getOrderedKeys();
			if(orderedKeys != null) {
				// Walks the keys in insertion order, so elements reach setCommand in the order
				// their controls were created.
				for(int i=0;i<orderedKeys.size();i++) {
					guiObj = orderedKeys.elementAt(i);
					if(guiObj != null) {
						value = "";
						if(guiObj instanceof FormEntry) {
							// Only FormEntry keys give text; any other key, such as the
							// resolved-command link, contributes an empty string.
							value = ((FormEntry)guiObj).getValue();
						}
						CommandElement ce = null;
						if(commandGuiElements.get(guiObj) instanceof CommandElement) {
							ce = (CommandElement)commandGuiElements.get(guiObj);
						} else {
							GUIComponent guiComp = (GUIComponent)commandGuiElements.get(guiObj);
							ce = input.constructCommandElement(guiComp);
						}
						try {
							ce.setValue(value);
						} catch (DataException de) {
							// A DataException on one element only raises a warning; that element
							// is still added and the remaining controls are still committed.
							MessageDialog.openWarning(getShell(), "Encountered Problem Storing Data", de.getMessage());
						}
						commandElements.add(ce);
					}
				}
			}
			input.setCommand(activityDesc, (CommandElement[])commandElements.toArray(new CommandElement[commandElements.size()]));
			// Success resets every entry to valid, so errors from an earlier failed commit
			// disappear once validation passes.
			clearErrors();
		} catch (EditCheckException ece) {
			// 1) clear errors first
			clearErrors();
			// 2) show errors second
			showErrors(ece);
		}
	}
	
	private void showErrors(EditCheckException ece) {
		if(ece.getFailedObject() == null) {
			return;
		}
		
		Object failedObj = ece.getFailedObject();
		// Only a non-empty Vector of failed objects is handled; any other failed object is ignored
		// and no entry is marked.
		if(failedObj instanceof Vector && ((Vector)failedObj).size() > 0) {
			for(int i=0;i<((Vector)failedObj).size();i++) {
				Object atFail = ((Vector)failedObj).elementAt(i);
				if(atFail instanceof CommandElement) {
					// return corresponding GUIComponent
					atFail = ((CommandElement)atFail).getGuiDescriptorComponent();
				}
				if(atFail instanceof GUIComponent) {
					Object key = null;
					Object value = null;
					Enumeration en = commandGuiElements.keys();
					while((en.hasMoreElements())) {
						key = en.nextElement();
						value = commandGuiElements.get(key);
						if(value instanceof CommandElement) {
							value = ((CommandElement)value).getGuiDescriptorComponent();
						}
						// Components are compared by identity, so the failed object must be the
						// same instance stored in the map, not an equal copy.
						if(value == atFail) {
							break;
						}
					}
					// Only FormEntry widgets can be marked invalid; a match on a label or link is
					// not shown.
					if(key != null && key instanceof FormEntry) {
						String msg = "The \""+((GUIComponent)value).getLabel()+"\" field is REQUIRED for \"" +
							activityDesc.getName() + "\" Activities. Please enter a valid value.";
						((FormEntry)key).setInvalid(msg);
						addError(key,msg);
					}
				}
			}
		}
	}
	
	private void clearErrors() {
		// clear all errors, then reset each entry to valid
		clearAllErrors();
		// Uses the map's keys to reach every entry in the current client, so entries from a
		// disposed client are not touched.
		Enumeration en = commandGuiElements.keys();
		while((en.hasMoreElements())) {
			Object key = en.nextElement();
			if(key instanceof FormEntry) {
				((FormEntry)key).setValid();
				removeError(key);
			}
		}
	}
	
	IHyperlinkListener resolvedCmdListener = new IHyperlinkListener() {
		public void linkActivated(HyperlinkEvent arg0) {
			showResolvedCommand();
		}
		public void linkEntered(HyperlinkEvent arg0) { /* do nothing */ }
		public void linkExited(HyperlinkEvent arg0) { /* do nothing */ }
	};
	
	private void showResolvedCommand() {
		// The text shown comes from the TaskWrapper's current command, so it reflects the last
		// commitCommand.
		MessageDialog.openInformation(getShell(), "Resolved Command String", input.getGUIDisplayCommandString());
	}
	
	public void modelChanged(IModelChangedEvent event) {
		if(isDisposed()) return;
		
		// Reacts only to change type 1 from the task's own parent, and clears errors only when the
		// changed objects include this exact TaskWrapper instance.
		if(event.getChangeProvider() == input.getParent() && event.getChangeType() == 1) {
			Object[] removed = event.getChangedObjects();
			if(removed == null) {
				return;
			}
			for(int i=0;i<removed.length;i++) {
				if(removed[i] != null && removed[i] == input) {
					clearAllErrors();
					return;
				}
			}
		}
	}

	/**
	 * Three passes walk up from the client until a ScrolledForm is reached: the first turns off
	 * redraw, the second lays out each composite and reflows the ScrolledForm, the third turns
	 * redraw back on. Suspending redraw first keeps the intermediate layouts from painting.
	 */
	protected void reflow(Composite client) {
		// deal with the head of this SectionPart (dealing with resizing for scrolled-form)
		Composite c = client;
		while(c != null) {
			// The ScrolledForm itself is never reached here, since the loop breaks on moving to
			// it; with no ScrolledForm above the client the walk runs up to the top of the widget
			// tree.
			c.setRedraw(false);
			c = c.getParent();
			if(c instanceof ScrolledForm) {
				break;
			}
		}
		
		c = client;
		while(c != null) {
			c.layout(true);
			c = c.getParent();
			if(c instanceof ScrolledForm) {
				((ScrolledForm)c).reflow(true);
				break;
			}
		}
		
		c = client;
		while(c != null) {
			c.setRedraw(true);
			c = c.getParent();
			if(c instanceof ScrolledForm) {
				break;
			}
		}
	}
}
