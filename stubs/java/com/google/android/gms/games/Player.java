// Stand-in for Google Play services' Player: a signed-in player of the stand-in games service.
package com.google.android.gms.games;

public class Player
{
    private final String m_PlayerId;
    private final String m_DisplayName;

    public Player(String playerId, String displayName)
    {
        m_PlayerId = playerId;
        m_DisplayName = displayName;
    }

    public String getPlayerId()
    {
        return m_PlayerId;
    }

    public String getDisplayName()
    {
        return m_DisplayName;
    }
}
