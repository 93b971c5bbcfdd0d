package com.elvilix.workflow.ui.editors;

import com.elvilix.workflow.core.models.HistoryWrapper;

/**
 * An interface for viewers that display and work with history.
 * 
 *
 */
public interface IHistoryViewer {

	/**
	 * Implementations are told of each history entry added, removed or changed.
	 */
	public void addHistory(HistoryWrapper history);
	public void removeHistory(HistoryWrapper history);
	public void updateHistory(HistoryWrapper history);
}
