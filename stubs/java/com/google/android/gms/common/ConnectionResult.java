// Stand-in for Google Play services' ConnectionResult: the outcome of a connection attempt, and
// the screen that can resolve a failure. Only the members that GooglePlay and the stand-in use.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;

    private final int m_ErrorCode;
    private final Intent m_Resolution;                   // null when nothing can resolve the error

    public ConnectionResult(int errorCode, Intent resolution)
    {
        m_ErrorCode = errorCode;
        m_Resolution = resolution;
    }

    public int getErrorCode()
    {
        return m_ErrorCode;
    }

    public boolean hasResolution()
    {
        return m_Resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        // The resolution's result comes back to the activity's onActivityResult with requestCode.
        activity.startActivityForResult(m_Resolution, requestCode);
    }
}
