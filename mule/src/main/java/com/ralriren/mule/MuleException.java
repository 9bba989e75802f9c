/*
 * Checked exception Main uses to carry either a wrapped cause or a message for the error dialog.
 */
package com.ralriren.mule;

public class MuleException extends Exception {

	private static final long serialVersionUID = -7785549447512542552L;
	
	public MuleException(Throwable ex) {
		super(ex);
	}
	
	public MuleException(String msg) {
		super(msg);
	}

}
