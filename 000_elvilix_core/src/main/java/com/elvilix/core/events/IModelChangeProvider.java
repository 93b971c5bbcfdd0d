/*
 * Marker without methods for objects, such as DataParent, that fire model changes.
 */
package com.elvilix.core.events;

public interface IModelChangeProvider {
}
