package com.elvilix.core.events;

public interface IModelChangeProvider {

	public void addModelChangedListener(IModelChangedListener listener);

	public void removeModelChangedListener(IModelChangedListener listener);
}
