package ru.zalmevia.mobile.patient.login.plistparser;

/**
 * An exception class used for different error in parsing or reading a XML or
 * PList File
 */
public class PListException extends Exception
{
	/**
	 * The message is the only detail carried; no cause is attached.
	 */
	public PListException(String msg)
	{
		super(msg);
	}
}
