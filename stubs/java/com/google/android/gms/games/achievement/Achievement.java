// Stand-in for Google Play services' Achievement: one achievement of the stand-in games service,
// or a loaded copy of it.
package com.google.android.gms.games.achievement;

public class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String m_AchievementId;
    private final int m_Type;
    int m_State;                                         // changed by Achievements on the service side
    int m_CurrentSteps;
    private final int m_TotalSteps;

    public Achievement(String achievementId, int type, int state, int currentSteps, int totalSteps)
    {
        m_AchievementId = achievementId;
        m_Type = type;
        m_State = state;
        m_CurrentSteps = currentSteps;
        m_TotalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return m_AchievementId;
    }

    public int getType()
    {
        return m_Type;
    }

    public int getState()
    {
        return m_State;
    }

    public int getCurrentSteps()
    {
        return m_CurrentSteps;
    }

    public int getTotalSteps()
    {
        return m_TotalSteps;
    }
}
