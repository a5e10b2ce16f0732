// Stand-in for Google Play services' GoogleAuthUtil: answers the OAuth token that the stand-in
// service (PlayServicesStandIn) issued for the account.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.PlayServicesStandIn;

import java.io.IOException;

public final class GoogleAuthUtil
{
    public static final String KEY_REQUEST_VISIBLE_ACTIVITIES = "request_visible_actions";

    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException
    {
        String token = PlayServicesStandIn.tokens.get(accountName);

        if (token == null)
            throw new IOException("No token issued for account " + accountName);

        return token;
    }
}
