/*
 * Checked exception that carries only an error message, passed to Exception.
 */
package com.dorbetor.megafleet.mfhttp;

public class NotEnoughFreeDiskSpaceException extends Exception 
{	
	private static final long serialVersionUID = 6885119825155039856L;
	
	public NotEnoughFreeDiskSpaceException(String errorMessage) 
	{
		super(errorMessage);
	}	
}
