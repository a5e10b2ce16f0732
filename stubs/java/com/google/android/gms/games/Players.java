// Stand-in for Google Play services' Players, answered by the stand-in games service.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayServicesStandIn;

public class Players
{
    public Player getCurrentPlayer(GoogleApiClient client)
    {
        // Only a connected client has a signed-in player.
        return client.isConnected() ? PlayServicesStandIn.player : null;
    }
}
