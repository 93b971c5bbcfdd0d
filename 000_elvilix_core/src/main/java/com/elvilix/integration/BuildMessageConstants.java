package com.elvilix.integration;

/**
 * Build message constants of the monitor feed; the workflow code spells its type bits out itself.
 */
public interface BuildMessageConstants {
}
