// The example: the engine stand-in's activity under Robolectric, on a stand-in games service with
// one player and two achievements, called as the engine's native side calls GooglePlay. It prints
// each answer and each notification that the engine received. Run it with the README's command.
package com.dravaren.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravaren.featurepack.google.GooglePlay;
import com.google.android.gms.common.api.PlayServicesStandIn;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run()
    {
        PlayServicesStandIn.player = new Player("p-1", "Ada");
        PlayServicesStandIn.achievements.add(new Achievement("first-win", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0));
        PlayServicesStandIn.achievements.add(new Achievement("ten-races", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 3, 10));

        EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        GooglePlay googlePlay = activity.getGooglePlay();

        googlePlay.connect();
        shadowOf(Looper.getMainLooper()).idle();
        print("isConnected", googlePlay.isConnected());
        print("getPlayerID", googlePlay.getPlayerID());
        print("getPlayerName", googlePlay.getPlayerName());
        print("isAchievementCompleted(first-win)", googlePlay.isAchievementCompleted("first-win"));
        print("getAchievementProgress(ten-races)", googlePlay.getAchievementProgress("ten-races"));

        googlePlay.reportAchievementProgress("ten-races", 0.5f);
        googlePlay.reportAchievementProgress("first-win", 1f);
        print("service: ten-races steps", PlayServicesStandIn.achievements.get(1).getCurrentSteps());
        print("service: first-win unlocked", PlayServicesStandIn.achievements.get(0).getState() == Achievement.STATE_UNLOCKED);

        print("submitScore(weekly, 4200)", googlePlay.submitScore("weekly", 4200));
        print("showAchievements", googlePlay.showAchievements());
        print("screen opened", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Engine"))
            print("engine notified", line.msg);
    }

    /*==========================================================================*/

    private static void print(String what, Object answer)
    {
        System.out.println(what + ": " + answer);
    }
}
