// Stand-in for the Google Play services app and the games service behind it. Nothing like it is
// in Play services' API: the example and the tests set here what the service knows, and the other
// stand-in classes answer from it.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayServicesStandIn
{
    public static int availability = ConnectionResult.SUCCESS; // isGooglePlayServicesAvailable's answer
    public static ConnectionResult connectionFailure;    // how each connection fails; null = it succeeds
    public static Player player;                         // the signed-in player
    public static String accountName;                    // the signed-in account
    public static final List<Achievement> achievements = new ArrayList<>();
    public static final Map<String, Long> scores = new HashMap<>();  // leaderboard id -> last score
    public static final Map<String, String> tokens = new HashMap<>(); // account name -> OAuth token

    static final List<GoogleApiClient> clients = new ArrayList<>();

    public static void reset()
    {
        availability = ConnectionResult.SUCCESS;
        connectionFailure = null;
        player = null;
        accountName = null;
        achievements.clear();
        scores.clear();
        tokens.clear();
        clients.clear();
    }

    public static void suspend(int cause)
    {
        for (GoogleApiClient client : new ArrayList<>(clients))
            client.suspend(cause);
    }
}
