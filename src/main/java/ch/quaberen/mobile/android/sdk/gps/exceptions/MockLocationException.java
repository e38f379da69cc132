/*
 * Checked exception carrying only a message, thrown when a tracking point comes from a mock
 * provider.
 */
package ch.quaberen.mobile.android.sdk.gps.exceptions;

public class MockLocationException extends Exception
{
	public MockLocationException(String msg)
	{
		super(msg);
	}
}
