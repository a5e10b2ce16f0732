// Stand-in for Google Play services' Achievements: loads from and changes the achievements of
// the stand-in games service (PlayServicesStandIn).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServicesStandIn;

/**
 * Keeps achievements in PlayServicesStandIn's shared list, which load copies and setSteps and
 * unlock change in place.
 */
public class Achievements
{
    public interface LoadAchievementsResult
    {
        AchievementBuffer getAchievements();
    }

    /**
     * forceReload is ignored in this stub, unlike Play services, where true fetches fresh data
     * from the server; here each call copies the current list.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        final AchievementBuffer buffer = new AchievementBuffer(PlayServicesStandIn.achievements);

        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
        {
            @Override
            public AchievementBuffer getAchievements()
            {
                return buffer;
            }
        });
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps)
    {
        Achievement achievement = find(id);

        if (achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL)
        {
            // Steps never go back, nor past the total; reaching the total unlocks.
            int steps = Math.min(numSteps, achievement.getTotalSteps());
            achievement.m_CurrentSteps = Math.max(achievement.m_CurrentSteps, steps);

            if (achievement.m_CurrentSteps == achievement.getTotalSteps())
                achievement.m_State = Achievement.STATE_UNLOCKED;
        }
    }

    public void unlock(GoogleApiClient client, String id)
    {
        Achievement achievement = find(id);

        if (achievement != null)
        {
            achievement.m_State = Achievement.STATE_UNLOCKED;

            if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
                achievement.m_CurrentSteps = achievement.getTotalSteps();
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        // The screen needs a signed-in client.
        return client.isConnected() ? new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS") : null;
    }

    private Achievement find(String id)
    {
        for (Achievement achievement : PlayServicesStandIn.achievements)
        {
            if (achievement.getAchievementId().equals(id))
                return achievement;
        }

        return null;
    }
}
