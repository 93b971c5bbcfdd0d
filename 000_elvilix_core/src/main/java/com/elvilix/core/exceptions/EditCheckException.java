package com.elvilix.core.exceptions;

/**
 * A failed edit check on a property of a model object. Types: 0 error, 1 missing output directory (a warning),
 * -100 undefined macros (the failed object is then a Vector of the macros). A DataException, as callers that
 * declare only DataException let it pass.
 */
public class EditCheckException extends DataException {

	private static final long serialVersionUID = 1L;

	private Object failedObject;
	private int type;

	public EditCheckException(String message) {
		this(null, "", message, 0); //$NON-NLS-1$
	}

	public EditCheckException(Object failedObject, String property, String message) {
		this(failedObject, property, message, 0);
	}

	public EditCheckException(Object failedObject, String property, String message, int type) {
		super(message);
		this.failedObject = failedObject;
		this.type = type;
	}

	public Object getFailedObject() {
		return failedObject;
	}

	public int getType() {
		return type;
	}
}
