package com.elvilix.integration;

/**
 * File transfers with the Knowledge Base server; nothing uses it yet.
 */
public class OMFileManager {
}
