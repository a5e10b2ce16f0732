// Stand-in for Google Play services' GoogleApiClient. A connection completes on the main looper,
// with the outcome that the stand-in service (PlayServicesStandIn) holds at that moment.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final GoogleApiClient m_Client = new GoogleApiClient();

        /**
         * This stub ignores the context, whereas the Play services builder keeps it for the client
         * it builds.
         */
        public Builder(Context context)
        {
        }

        // The stand-in serves games alone, so the API and scope asked for change nothing.
        public Builder addApi(String api)
        {
            return this;
        }

        public Builder addScope(String scope)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            m_Client.m_Callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            m_Client.m_FailedListener = listener;
            return this;
        }

        public GoogleApiClient build()
        {
            PlayServicesStandIn.clients.add(m_Client);
            return m_Client;
        }
    }

    private ConnectionCallbacks m_Callbacks;
    private OnConnectionFailedListener m_FailedListener;
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());

    private boolean m_Connecting = false;
    private boolean m_Connected = false;

    public void connect()
    {
        if (m_Connecting || m_Connected)
            return;

        m_Connecting = true;
        m_MainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A disconnect before the looper ran this drops the attempt.
                if (!m_Connecting)
                    return;

                m_Connecting = false;
                ConnectionResult failure = PlayServicesStandIn.connectionFailure;

                if (failure == null)
                {
                    m_Connected = true;
                    m_Callbacks.onConnected(null);
                }
                else
                {
                    m_FailedListener.onConnectionFailed(failure);
                }
            }
        });
    }

    public void disconnect()
    {
        m_Connecting = false;
        m_Connected = false;
    }

    public void reconnect()
    {
        disconnect();
        connect();
    }

    public boolean isConnected()
    {
        return m_Connected;
    }

    public boolean isConnecting()
    {
        return m_Connecting;
    }

    /**
     * Not in Play services' GoogleApiClient: PlayServicesStandIn.suspend calls it to imitate the
     * service dropping a connected client.
     */
    void suspend(int cause)
    {
        if (m_Connected)
        {
            m_Connected = false;
            m_Callbacks.onConnectionSuspended(cause);
        }
    }
}
