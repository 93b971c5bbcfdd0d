package com.elvilix.core;

/**
 * Marker for the application's shared constants.
 */
public interface IApplicationConstants {
}
