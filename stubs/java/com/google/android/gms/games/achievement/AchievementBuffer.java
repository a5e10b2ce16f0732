// Stand-in for Google Play services' AchievementBuffer: the achievements as they stood when loaded.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer
{
    private final List<Achievement> m_Achievements = new ArrayList<>();

    AchievementBuffer(List<Achievement> achievements)
    {
        // Copies, so that later changes on the service side show only in the next load.
        for (Achievement a : achievements)
            m_Achievements.add(new Achievement(a.getAchievementId(), a.getType(), a.getState(),
                a.getCurrentSteps(), a.getTotalSteps()));
    }

    public int getCount()
    {
        return m_Achievements.size();
    }

    public Achievement get(int position)
    {
        return m_Achievements.get(position);
    }

    public void release()
    {
        m_Achievements.clear();
    }
}
