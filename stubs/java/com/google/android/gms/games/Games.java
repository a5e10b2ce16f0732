// Stand-in for Google Play services' Games: the entry points to the stand-in games service.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayServicesStandIn;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
    /**
     * A string in this stub, whereas Play services' Games.API is an Api object.
     */
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();

    public static String getCurrentAccountName(GoogleApiClient client)
    {
        return PlayServicesStandIn.accountName;
    }
}
