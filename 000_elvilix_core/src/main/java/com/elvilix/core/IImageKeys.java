package com.elvilix.core;

/**
 * Marker for classes that use the core icons (SessionManager.getImage / getImageDescriptor).
 */
public interface IImageKeys {
}
