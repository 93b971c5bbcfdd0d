package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.generated.Schedule;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * This <code>OMDialog</code> will display fields for creating/editing a
 * Schedule tag. If a Schedule instance is passed in then those fields will
 * be pre-populated.
 *
 */
public class ScheduleDialog extends OMDialog
{
	/**
	 * Label for the minutes field
	 */
	public static final String MINUTES_LBL = "Enter minutes pattern:";
	/**
	 * Label for the hours field
	 */
	public static final String HOURS_LBL = "Enter hours pattern:";
	/**
	 * Label for the dates field
	 */
	public static final String DATES_LBL = "Enter dates pattern:";
	/**
	 * Label for the months field
	 */
	public static final String MONTHS_LBL = "Enter months pattern:";
	/**
	 * Label for the weekdays field
	 */
	public static final String WEEKDAYS_LBL = "Enter weekdays pattern:";
	
	/**
	 * Default value for the minutes field
	 */
	public static final String MINUTES_DEFAULT = "0";
	/**
	 * Default value for the hours field
	 */
	public static final String HOURS_DEFAULT = "*";
	/**
	 * Default value for the dates field
	 */
	public static final String DATES_DEFAULT = "*";
	/**
	 * Default value for the months field
	 */
	public static final String MONTHS_DEFAULT = "*";
	/**
	 * Default value for the weekdays field
	 */
	public static final String WEEKDAYS_DEFAULT = "?";
	
	/**
	 * Used internally to specify the ID of the "Clear" button.
	 */
	private static final int CLEAR_ID = 7;
	
	/**
	 * Used internally to specify the Label of the "Clear" button.
	 */
	private static final String CLEAR_LABEL = "Clear";
	
	/**
	 * The Schedule being edited, updated or generated when 'OK' is pressed.
	 * Set to null if 'OK' is pressed with all fields at their defaults.
	 */
	private Schedule input;
	
	/**
	 * Constructs a new ScheduleDialog. If the Schedule parameter is not null
	 * then the various fields will be pre-populated based on the input
	 * Schedule.
	 * @param shell the parent dialog
	 * @param schedule the Schedule object to pre-populate and update
	 */
	public ScheduleDialog(Shell shell, Schedule schedule)
	{
		super(shell, "");
		
		input = schedule;
		
		// A null Schedule means a new schedule is being added. Otherwise the fields are prefilled
		// from the existing one.
		if(input == null)
		{
			setTitle("Add Scheduled Execution");
		}
		else
		{
			setTitle("Edit Scheduled Execution");
		}
		
		// For a new schedule the fields start at 0, *, *, *, ?. These same defaults mean "no
		// schedule" when OK is pressed.
		addTextField(MINUTES_LBL, input != null ? input.getMinutes() : MINUTES_DEFAULT, false, 60);
		addTextField(HOURS_LBL,  input != null ? input.getHours() : HOURS_DEFAULT, false, 60);
		addTextField(DATES_LBL,  input != null ? input.getDates() : DATES_DEFAULT, false, 60);
		addTextField(MONTHS_LBL, input != null ? input.getMonths() : MONTHS_DEFAULT, false, 60);
		addTextField(WEEKDAYS_LBL,  input != null ? input.getDays() : WEEKDAYS_DEFAULT, false, 60);
	}
	
	/**
	 * This method is extended in order to add the "Clear" button which will
	 * clear out all the various fields.
	 */
	protected void createButtonsForButtonBar(Composite parent) 
	{
		// CLEAR_ID has to differ from OK and CANCEL so that getButton(CLEAR_ID) in validateFields
		// finds the Clear button.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		Button clearBT = createButton(parent, CLEAR_ID, CLEAR_LABEL, false);
		
		clearBT.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) 
			{	
			}

			public void widgetSelected(SelectionEvent e) 
			{
				// Clear restores the defaults rather than emptying the fields.
				clearFields();
			}
		});	
	}
	
	/**
	 * If 'OK' has been pressed then the generated object is set. 
	 */
	private void setSchedule()
	{
		// When every field is at its default, getSchedule returns null even if an existing
		// Schedule was passed in.
		if(fieldsAreClear())
		{
			input = null;
			return;
		}
		else
		{
			if(input == null)
			{
				// An existing Schedule is updated in place, so the object the caller passed in
				// changes too.
				input = new Schedule();
			}
		}
		
		input.setMinutes(getStringValue(MINUTES_LBL));
		input.setHours(getStringValue(HOURS_LBL));
		input.setDates(getStringValue(DATES_LBL));
		input.setMonths(getStringValue(MONTHS_LBL));
		input.setDays(getStringValue(WEEKDAYS_LBL));
	}
	
	/**
	 * @return the Schedule object, or null if all fields were left at their
	 * defaults.
	 */
	public Schedule getSchedule()
	{
		return input;
	}
	
	/**
	 * Clears the fields and sets them to their default values.
	 */
	private void clearFields()
	{	
		setTextValue(MINUTES_LBL, MINUTES_DEFAULT);
		setTextValue(HOURS_LBL,  HOURS_DEFAULT);
		setTextValue(DATES_LBL,  DATES_DEFAULT);
		setTextValue(MONTHS_LBL, MONTHS_DEFAULT);
		setTextValue(WEEKDAYS_LBL,  WEEKDAYS_DEFAULT);
	}
	
	/**
	 * @return true if the values for all of the fields match their default
	 * values.
	 */
	private boolean fieldsAreClear()
	{
		// Values are committed first so the comparison uses the text currently on screen. The
		// match is exact, so "* " with a trailing space counts as changed.
		commitValues();
		
		if(getStringValue(MINUTES_LBL).equals(MINUTES_DEFAULT) &&
			getStringValue(HOURS_LBL).equals(HOURS_DEFAULT) &&
			getStringValue(DATES_LBL).equals(DATES_DEFAULT) &&
			getStringValue(MONTHS_LBL).equals(MONTHS_DEFAULT) &&
			getStringValue(WEEKDAYS_LBL).equals(WEEKDAYS_DEFAULT))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * If 'OK' has been pressed then the generated object is set. 
	 */
	protected void okPressed()
	{
		super.okPressed();
		
		// The Schedule is built only after the base OK handling.
		setSchedule();
	}
	
	/**
	 * This method has been overridden in order to enable/disable
	 * the Clear button.
	 * 
	 * @see OMDialog#validateFields()
	 */
	public void validateFields()
	{
		// Clear is disabled whenever every field already holds its default.
		super.validateFields();

		if(fieldsAreClear())
		{
			getButton(CLEAR_ID).setEnabled(false);
		}
		else
		{
			getButton(CLEAR_ID).setEnabled(true);
		}
	}
}
