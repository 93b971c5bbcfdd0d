/*
 * Builds the main menu bar. makeActions() creates the workbench's standard actions and shortlists
 * into fields, and fillMenuBar(), which the workbench calls afterwards, places them under File,
 * Window and Help. Group markers named MB_ADDITIONS leave places where other plug-ins contribute
 * menus and items.
 */
package com.elvilix.core.application;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * File (New, Save, Exit), Window (Open Perspective, Show View, Preferences) and Help menus.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction newWizardAction;
	private IContributionItem newWizardShortlist;
	private IWorkbenchAction saveAction;
	private IWorkbenchAction exitAction;
	private IWorkbenchAction preferencesAction;
	private IContributionItem perspectivesList;
	private IContributionItem viewsList;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * register() hands each action to the configurer for key bindings and for disposal when the
	 * window closes; the shortlists are contribution items, not actions, so they are not
	 * registered.
	 */
	protected void makeActions(IWorkbenchWindow window) {
		newWizardAction = ActionFactory.NEW.create(window);
		register(newWizardAction);
		newWizardShortlist = ContributionItemFactory.NEW_WIZARD_SHORTLIST.create(window);
		saveAction = ActionFactory.SAVE.create(window);
		register(saveAction);
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		perspectivesList = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
		viewsList = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		// Menu ids such as M_FILE let contributions address these menus by path; the New submenu
		// takes the id of the New action.
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
		MenuManager newMenu = new MenuManager("&New", ActionFactory.NEW.getId()); //$NON-NLS-1$
		newMenu.add(newWizardShortlist);
		fileMenu.add(newMenu);
		fileMenu.add(new Separator());
		fileMenu.add(saveAction);
		// Contributed File items land between Save and Exit.
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(exitAction);
		menuBar.add(fileMenu);

		// Top-level contributed menus land between File and Window.
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

		MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
		// The perspective and view submenus have no id, so contributions cannot target them by
		// path.
		MenuManager perspectiveMenu = new MenuManager("Open &Perspective"); //$NON-NLS-1$
		perspectiveMenu.add(perspectivesList);
		windowMenu.add(perspectiveMenu);
		MenuManager viewMenu = new MenuManager("Show &View"); //$NON-NLS-1$
		viewMenu.add(viewsList);
		windowMenu.add(viewMenu);
		windowMenu.add(new Separator());
		windowMenu.add(preferencesAction);
		menuBar.add(windowMenu);

		MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
		// Help holds only the additions marker, so its items all come from contributions.
		helpMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(helpMenu);
	}
}
