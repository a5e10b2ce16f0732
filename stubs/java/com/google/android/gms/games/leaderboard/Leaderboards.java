// Stand-in for Google Play services' Leaderboards, kept by the stand-in games service.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayServicesStandIn;

public class Leaderboards
{
    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        // The screen needs a signed-in client.
        return client.isConnected() ? new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS") : null;
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score)
    {
        PlayServicesStandIn.scores.put(leaderboardId, score);
    }
}
