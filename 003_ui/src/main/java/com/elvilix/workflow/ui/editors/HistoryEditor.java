/*
 * Shows a HistoryWrapper as a multi-page form editor: castEditorInput keeps the input in historyW,
 * and addPages then asks WorkflowDataManager for that entry's tab names and URLs and creates one
 * HistoryPage per tab. The Summary tab always comes first, and the rest follow sorted by name.
 * doSave is empty, so the editor writes nothing back.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.ui.editors.OMFormEditor;
import com.elvilix.generated.HistoryTabs;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

public class HistoryEditor extends OMFormEditor {
	
	public static final String		ID = "com.elvilix.workflow.ui.HistoryEditor";

	HistoryWrapper historyW;
	

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormEditor#unmarshallTgtFile(java.lang.String)
	 */
	protected IEditorInput unmarshallTgtFile(String tgtFile) {
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormEditor#castEditorInput(org.eclipse.ui.IEditorInput)
	 */
	protected void castEditorInput(IEditorInput input) {

		Assert.isTrue(input instanceof HistoryWrapper, WorkflowMessages.history_editor_input_error);
		this.historyW = (HistoryWrapper)input;

	}
	
	protected void setEditorTitle(boolean readOnly) {
		
	
		/* Include read-only if in read only mode */
		if (historyW != null) {
			// Nothing is set until castEditorInput has stored historyW; the suffix is appended
			// with no space before it.
			setPartName(readOnly ? historyW.getName() + "(Read-only)" : historyW.getName());
		}

	}

	
	protected void addPages() {
		
		try {
			// Tabs are looked up by the entry's log label, public-build flag and date-time; a null
			// result adds no pages at all.
			HistoryTabs ht=WorkflowDataManager.getInstance().getHistoryTabs(historyW.getLogLabel(), historyW.isPublicBuildJob(), historyW.getDateTime());
			if(ht!=null){
				String[] tabName=ht.TabNames;
				String[] urlName=ht.URLNames;
				// TreeMap keeps tab names sorted, so for tabs {Logs, Summary, Build} the pages are
				// Summary, Build, Logs; a repeated tab name keeps only its last URL.
				SortedMap map=new TreeMap();
				if(ht.TabNames.length!=0){
					for(int i=0;i<tabName.length;i++){
						map.put(tabName[i], urlName[i]);
					}
					// Summary is taken out of sort order and added first, and the loop below skips
					// it by a case-insensitive match.
					if(map.containsKey("Summary")){
						this.addPage(new HistoryPage(this, "Summary", (String)map.get("Summary")));
					}
					Iterator iterator=map.keySet().iterator();
					while(iterator.hasNext()){
						String key = (String)iterator.next();
						if(!key.equalsIgnoreCase("Summary"))
							this.addPage(new HistoryPage(this, key, (String)map.get(key)));
					}
				}
				else{
					// With an empty tab list, one Summary page is opened on the session's HTML
					// server report page.
					this.addPage(new HistoryPage(this, "Summary", SessionManager.getSession().getHtmlServer()+"/reports/ReportSummary.jsp"));
				}
			}
		} catch (DataException de) {
			// Pages added before the failure stay in the editor; the error is only logged.
			Activator.log(WorkflowMessages.WorkflowEditor_INIT_EXCEPTION, IStatus.ERROR, de);
		}catch (PartInitException e) {
			Activator.log(WorkflowMessages.WorkflowEditor_INIT_EXCEPTION, IStatus.ERROR, e);
		}
	}

	public void doSave(IProgressMonitor monitor) {
	}


	/* (non-Javadoc)
	 * @see com.elvilix.core.models.IModelChangedListener#modelChanged(com.elvilix.core.events.IModelChangedEvent)
	 */
	public void modelChanged(IModelChangedEvent event) {
		/* if we are disposed, just return */
		if (isDisposed()) return;
		
		// Past the disposed check, model events go to the base editor's handling.
		super.modelChanged(event);
	}
}
