/*
 * Checked exception built from a message string alone, with no cause constructor.
 */
package com.ralriren.mule;

public class MuleFileNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MuleFileNotFoundException(String msg)
    {
    	super(msg);
    }
}
