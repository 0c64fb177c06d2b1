package com.caltemex.shared.utils;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

/**
 * Exception that gets thrown when a constructor is called for a class designed
 * to allow only static methods to be called.
 */
public class CyUtilityCtorException extends UnsupportedOperationException {
	/**
	 * required for serializable classes.
	 */
	@CyConst
	private static final long serialVersionUID = 8413118173417096167L;
	
	/**
	 * constructor with a message.
	 */
	public CyUtilityCtorException() {
		// It takes no arguments, so every utility class reports the same message.
		super(CySharedResources.translate("Constructor cannot be called for a utility class."));
	}

}
