// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which the
// registry does not serve: only the status code the app compares against.
package com.google.android.gms.common;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;

	private ConnectionResult()
	{
	}
}
