/*
 * Supplies the cell text and row background colours for a table of build-history rows, each a
 * HistoryWrapper. Text is chosen by matching the column index against the column constants from
 * IWorkflowConstants. Any other element type, or an unmatched column, gets an empty string.
 * Background colours are created on the first getBackground call from the workbench display and
 * reused afterwards. Only rows whose result is not "Success" are tinted. The provider owns these
 * colours and releases them in dispose.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.HistoryWrapper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class HistoryLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider, IWorkflowConstants
	{
		/**
		 * Set on the first getBackground call and kept for later colour creation.
		 */
		private Display display;	
		/**
		 * Both colours are created in the same block, so a null check on either one tells whether
		 * both exist.
		 */
		private Color COMPLETE_SUCCESS_COLOR;
		private Color COMPLETE_FAILED_COLOR;
		
		private Image getImage(boolean isSelected){
	
			return null;
		};

	    /**
	     * The cast is unchecked, so an element that is not a HistoryWrapper raises
	     * ClassCastException.
	     */
	    public Object getParent (Object o)
	      {
	        return ((HistoryWrapper) o).getParent ();
	      }

	    public String getLabel (Object o)
	    {
	    	return ((HistoryWrapper) o).getName();
	    }

	    /**
	     * Uses the same column-to-field mapping as getColumnText; for example, index
	     * HIST_DURATION_COL_ID returns getDuration().
	     */
	    public String getLabel (Object o, int colIndex)
	    {
	    	String result = "";
	    	if (o instanceof HistoryWrapper)
	    	{
	    		HistoryWrapper hw = (HistoryWrapper) o;
	    		switch (colIndex)
	    		{
	    		case HIST_BUILD_NUM_COL_ID:
	    			result = hw.getBuildNumber();
	    			break;
	    		case HIST_RESULT_COL_ID:
	    			result = hw.getResult();
	    			break;
	    		case HIST_START_DATE_COL_ID:
	    			result = hw.getStartDate();
	    			break;
	    		case HIST_START_TIME_COL_ID:
	    			result = hw.getStartTime();
	    			break;
	    		case HIST_DURATION_COL_ID:
	    			result = hw.getDuration();
	    			break;
	    		}
	    	}
	    	return result;
	    }
	    
	    public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Called once per cell; unknown column indexes and foreign elements give "" rather than
		 * null, so the table never receives a null label.
		 */
		public String getColumnText(Object o, int colIndex) {
	    	String result = "";
	    	if (o instanceof HistoryWrapper)
	    	{
	    		HistoryWrapper hw = (HistoryWrapper) o;
	    		switch (colIndex)
	    		{
	    		case HIST_BUILD_NUM_COL_ID:
	    			result = hw.getBuildNumber();
	    			break;
	    		case HIST_RESULT_COL_ID:
	    			result = hw.getResult();
	    			break;
	    		case HIST_START_DATE_COL_ID:
	    			result = hw.getStartDate();
	    			break;
	    		case HIST_START_TIME_COL_ID:
	    			result = hw.getStartTime();
	    			break;
	    		case HIST_DURATION_COL_ID:
	    			result = hw.getDuration();
	    			break;
	    		}
	    	}
	    	return result;
		}
		
		/**
		 * Returns false for every element and property.
		 */
		public boolean canModify(Object element, String property) {
			return false;
		}

		public Object getValue(Object element, String property) {
			return null;
		}

		public void modify(Object element, String property, Object value) {
			
		}

	    public ImageDescriptor getImageDescriptor (Object object)
	    {
	        return null;
	    }
	    
	    public ImageDescriptor getImageDescriptor (Object object, int colIndex)
	    {
	        return null;
	    }	    	    

	    public Object [] getChildren (Object o)
	    {
	        return ((HistoryWrapper) o).getChildren ();
	    }
	    
	    public Color getBackground(Object element) {

		  // The display is looked up lazily because the workbench must already be running when the
		  // first row is painted.
		  if (display == null)
	   		  display = PlatformUI.getWorkbench().getDisplay();
			
		  // The colours are allocated against the display once and shared by every row until
		  // dispose.
		  if (COMPLETE_FAILED_COLOR == null)
		  {
			  COMPLETE_SUCCESS_COLOR = new Color(display, 142, 247, 142);
			  COMPLETE_FAILED_COLOR = new Color(display, 249, 62, 62);
		  }
		  // Elements of any other type keep the default background.
		  if (element != null && element instanceof HistoryWrapper)
		  {
			  Color c = null;
			  HistoryWrapper hw = (HistoryWrapper)element;

			  // only unsuccessful builds get highlighted
			  if (hw.getResult().equalsIgnoreCase("Success"))
			  {
				  // The comparison ignores case, so "SUCCESS" or "success" also yields null,
				  // meaning the table's default background.
				  return null;
		      }
			  else
		 	  {
				  // Any other result string, including an empty one, is painted with the failed
				  // colour.
				  c = COMPLETE_FAILED_COLOR;
			  }
			  
			  if (c != null)
			  {
				  return c;
			  }
		  }
		  
		  return null;
		}

		public Color getForeground(Object element) {
			
			return null;
		}

		/**
		 * Releases the colours this provider allocated before the superclass cleanup. The failed
		 * colour is tested because both colours exist or neither does.
		 */
		public void dispose() {
			if (COMPLETE_FAILED_COLOR != null)
			{
				COMPLETE_SUCCESS_COLOR.dispose();
				COMPLETE_FAILED_COLOR.dispose();
			}
			super.dispose();
		}
}
