package com.elvilix.core.privileges;

/**
 * An object that knows whether the user may change it and answers its own action filter attributes.
 */
public interface ICanWriteActionFilter {

	public boolean canWrite();

	public boolean testAttribute(String attributeName, String attributeValue);
}
