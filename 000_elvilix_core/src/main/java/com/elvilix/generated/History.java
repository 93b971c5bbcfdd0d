package com.elvilix.generated;

/**
 * One past run of a workflow, as held by the Knowledge Base server.
 */
public class History {
}
