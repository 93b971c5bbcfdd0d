package com.elvilix.integration;

/**
 * The macros that a run defines itself, so a workflow need not give them a value.
 */
public interface OMMacroConstants {

	String[] ALL_MACROS = { "$(BUILD_DIRECTORY)", "$(INCLUDED_BUILDDIR)", "$(WORKFLOW_NAME)", "$(BUILD_NUMBER)",
			"$(BUILD_LABEL)", "$(MACHINE_NAME)" };
}
