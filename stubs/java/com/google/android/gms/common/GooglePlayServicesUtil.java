// Stand-in for Google Play services' GooglePlayServicesUtil: availability comes from the
// stand-in service (PlayServicesStandIn), errors are named after ConnectionResult's constants.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.api.PlayServicesStandIn;

public class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return PlayServicesStandIn.availability;
    }

    public static String getErrorString(int errorCode)
    {
        switch (errorCode)
        {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The stand-in offers no fix for the error, so requestCode is never used. Like SUCCESS, a
        // code it does not name has no dialog.
        if (errorCode == ConnectionResult.SUCCESS || getErrorString(errorCode).startsWith("UNKNOWN"))
            return null;
        return new AlertDialog.Builder(activity)
            .setMessage(getErrorString(errorCode))
            .setOnCancelListener(cancelListener)
            .create();
    }
}
