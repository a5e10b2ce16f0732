/*
 * Manages a Google Play Games client connection for an Android activity and reports connection
 * outcomes to native code through three native methods. The owning activity passes its saved state
 * to the constructor, forwards onActivityResult and onSaveInstanceState, calls connect to sign in,
 * and calls stop to disconnect. When the client connects, the achievements are loaded first, and
 * only then does handleConnected notify native code or reopen a pending achievements or
 * leaderboards screen. A connection failure either launches a resolution activity, whose result
 * comes back through onActivityResult, or shows an error dialog, and m_ResolvingError keeps two
 * resolutions from overlapping. Achievement queries read the cached buffer, while scores, steps
 * and unlocks go straight to the client, and resets go over HTTP on a background task.
 */
package com.dravaren.featurepack.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * The concatenation yields the tag "Spark-GooglePlay", which every log call in this class
     * uses.
     */
    private static final String TAG = "Spark-" + "GooglePlay";

    /**
     * Bundle keys under which onSaveInstanceState stores the two flags and the constructor reads
     * them back, so a resolution in progress and a cancelled sign-in survive the activity being
     * recreated.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String STATE_SIGN_IN_CANCELLED = "sign_in_cancelled";
    /**
     * Request code passed to startResolutionForResult and to the error dialog; onActivityResult
     * matches it to tell resolution results apart from codes 1 and 2, which the achievements and
     * leaderboards screens use.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;         

    /**
     * Serves as the client's context, launches intents, runs work on the UI thread and is the
     * context for token requests.
     */
    private final Activity m_Activity;
    /**
     * Null when Play services were unavailable at construction. onActivityResult,
     * onSaveInstanceState and stop do nothing then, while connect, the status methods and the game
     * calls use it without a check, so they need a built client.
     */
    private final GoogleApiClient m_ApiClient;

    /**
     * Set while a connection error is being resolved and saved across recreation, so a restored
     * activity does not launch a second resolution.
     */
    private boolean m_ResolvingError = false;            
    private boolean m_SignInCancelled = false;           // true if the sign-in flow was cancelled

    private int m_ShowReturnCode = 0;                    // zero = don't reconnect, 1 = show achievements,...
                                                         // ...otherwise show leaderboards
    private AchievementBuffer m_Achievements  = null;

    /*==========================================================================*/

    public GooglePlay(Activity activity, Bundle state)
    {
        // Store a reference to the calling activity for later use...
        m_Activity = activity;

        // Restore our state if applicable...
        m_ResolvingError = state != null && state.getBoolean(STATE_RESOLVING_ERROR, false);
        // With no saved bundle, as on a first launch, both flags start false.
        m_SignInCancelled = state != null && state.getBoolean(STATE_SIGN_IN_CANCELLED, false);

        // Availability is checked once, and the field is final, so if no client is built here it
        // stays null for the life of this object.
        if (!isServiceAvailable())
        {
            // Google Play Services not available...
            m_ApiClient = null;
        }
        else
        {
            // This object is registered for both connection and failure callbacks, so onConnected,
            // onConnectionSuspended and onConnectionFailed below are all driven by this client.
            m_ApiClient = new GoogleApiClient.Builder(m_Activity)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        }
    }

    /*==========================================================================*/

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Nothing is handled when no client was built.
        if (m_ApiClient != null)
        {
            if (requestCode == REQUEST_RESOLVE_ERROR)
            {
                // Cleared for every resolution result, so a later failure can start a new
                // resolution.
                m_ResolvingError = false;

                if (resultCode == Activity.RESULT_OK)
                {
                    // A successful resolution does not reconnect by itself; the guard skips
                    // connect when an attempt is already running or has finished.
                    if (!m_ApiClient.isConnecting() && !m_ApiClient.isConnected())
                        m_ApiClient.connect();
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // The user backed out of the resolution; handleConnectionCancel records it so
                    // wasSignInCancelled reports true.
                    handleConnectionCancel();
                }
                else
                {
                    // Any other code becomes a readable name, such as "RESULT_SIGN_IN_FAILED", or
                    // for an unknown code 42 the text "42 is no activity result.".
                    handleConnectionFailed(activityResultErrorString(resultCode));
                }
            }

            // When a reconnect is required, reconnect and then show the requested service dialog...
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                // Keeps the request code of the screen that returned this result: 1 from
                // showAchievements, 2 from showLeaderboards. After the reconnect, onConnected
                // reloads the achievements and handleConnected reopens the screen, with 1 giving
                // achievements and any other positive value giving leaderboards.
                m_ShowReturnCode = requestCode;
                m_ApiClient.reconnect();
            }
        }
    }

    /*==========================================================================*/

    public void onSaveInstanceState(Bundle state)
    {
        // Flags are saved only when a client exists; without one, the constructor later reads its
        // defaults of false.
        if (m_ApiClient != null) 
        {
            state.putBoolean(STATE_RESOLVING_ERROR, m_ResolvingError);
            state.putBoolean(STATE_SIGN_IN_CANCELLED, m_SignInCancelled);
        }
    }

    /*==========================================================================*/

    public void start()
    {
    }

    /*==========================================================================*/

    public void stop()
    {
        // start and resume are empty, so after stop a new connection needs an explicit connect
        // call.
        if (m_ApiClient != null)
            m_ApiClient.disconnect();
    }

    /*==========================================================================*/

    public void resume()
    {
    }

    /*==========================================================================*/

    public void pause()
    {
    }

    /*==========================================================================*/

    public void destroy()
    {
    }

    /*==========================================================================*/

    public boolean isServiceAvailable()
    {
        // Any status other than SUCCESS for this activity counts as unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity) == ConnectionResult.SUCCESS;
    }

    /*==========================================================================*/

    public synchronized void connect()
    {
        // Synchronized together with disconnect, so the state checks and the call that follows act
        // as one step. When already connected, handleConnected runs at once with the achievements
        // already cached, because no new onConnected callback comes without a new connect.
        if (m_ApiClient.isConnected())
        {
            handleConnected();
        }
        else if (!m_ApiClient.isConnecting())
        {
            Log.i(TAG, "Connecting...");
            m_ApiClient.connect();
        }
    }

    /*==========================================================================*/

    public synchronized void disconnect()
    {
        // disconnect is called only when there is a connection or an attempt to drop.
        if (m_ApiClient.isConnected() || m_ApiClient.isConnecting())
        {
            Log.i(TAG, "Disconnecting...");
            m_ApiClient.disconnect();
        }
    }

    /*==========================================================================*/

    public boolean isConnected()
    {
        return m_ApiClient.isConnected();
    }

    /*==========================================================================*/

    public boolean isConnecting()
    {
        return m_ApiClient.isConnecting();
    }

    /*==========================================================================*/

    public boolean wasSignInCancelled()
    {
        // Set by handleConnectionCancel and cleared by every successful handleConnected.
        return m_SignInCancelled;
    }

    /*==========================================================================*/
    // The following callbacks are called by GoogleApiClient when service...
    //  ...connections change.
    /*==========================================================================*/

    @Override
    public void onConnected(Bundle bundle)
    {
        // We load the achievements to know if they were completed or not...
        // Passing true forces a fresh load. handleConnected is deferred until the load finishes,
        // so the native side is told about the connection only once the achievement queries have
        // data.
        PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(m_ApiClient, true);

        result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
        {
            public void onResult(Achievements.LoadAchievementsResult result)
            {
                // Until this runs, findAchievement finds nothing, so the hidden and completed
                // queries return false and the progress query returns 0.
                // The earlier load's buffer is released, as nothing reads it any more.
                if (m_Achievements != null)
                    m_Achievements.release();
                // findAchievement returns Achievement objects from this buffer, so they belong to
                // the current load and are replaced on the next one.
                m_Achievements = result.getAchievements();
                handleConnected();
            }
        });
    }

    /*==========================================================================*/

    @Override
    public void onConnectionSuspended(int cause)
    {
        // A suspension reaches native code as a failure, named "CAUSE_NETWORK_LOST" or
        // "CAUSE_SERVICE_DISCONNECTED".
        handleConnectionFailed(connectionSuspendedErrorString(cause));
    }

    /*==========================================================================*/
    // This callback is important for handling errors that occur while...
    //  ...attempting to connect with Google
    /*==========================================================================*/

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Only one resolution may be in progress at a time. This flag is cleared in
        // onActivityResult for REQUEST_RESOLVE_ERROR, in onDialogDismissed and when the resolution
        // cannot start, so further failures are ignored until one of those runs.
        if (m_ResolvingError)
        {
            // Already attempting to resolve an error
            Log.i(TAG, "BUMMER.");
        }
        else if (result.hasResolution())
        {
            try 
            {
                m_ResolvingError = true;
                // The outcome returns to onActivityResult with REQUEST_RESOLVE_ERROR; the flag is
                // set before the launch so that a failure arriving in between is ignored.
                result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
            }
            catch (IntentSender.SendIntentException e)
            {
                // Retry connecting to the servers; a failed retry is not to be ignored...
                m_ResolvingError = false;
                m_ApiClient.connect();
            }
        }
        else
        {
            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
            showErrorDialog(result.getErrorCode());
            // Native code is told of the failure with the library's error text while the dialog
            // stays up.
            handleConnectionFailed( GooglePlayServicesUtil.getErrorString(result.getErrorCode()) );
            // Set after the dialog so that later failures are ignored until onDialogDismissed
            // runs, either from the dialog's cancel listener or from the owner, since that method
            // is public.
            m_ResolvingError = true;
        }
    }

    /*==========================================================================*/

    public String getPlayerID()
    {
        // Returns an empty string rather than null when the client reports no current player.
        String result = "";

        Player player = Games.Players.getCurrentPlayer( m_ApiClient );

        if (player != null)
            result = player.getPlayerId();

        return result;
    }

    /*==========================================================================*/

    public String getPlayerName()
    {
        // Follows the same empty-string rule as getPlayerID, reading the display name instead.
        String result = "";

        Player player = Games.Players.getCurrentPlayer( m_ApiClient );

        if (player != null)
            result = player.getDisplayName();

        return result;
    }

    /*==========================================================================*/

    public boolean showAchievements()
    {
        boolean result = false;

        Log.i(TAG, "Showing achievements...");

        // When the intent is null nothing is queued and false is returned.
        final Intent intent = Games.Achievements.getAchievementsIntent(m_ApiClient);

        if (intent != null)
        {
            result = true;

            // runOnUiThread lets this be called from any thread, so true means only that the
            // launch was queued, not that the screen opened.
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override 
                public void run()
                {
                    // Request code 1 is what onActivityResult stores in m_ShowReturnCode on
                    // RESULT_RECONNECT_REQUIRED, and handleConnected maps 1 back to this method.
                    m_Activity.startActivityForResult(intent, 1);
                }
            });
        }

        return result;
    }

    /*==========================================================================*/

    public boolean showLeaderboards()
    {
        boolean result = false;

        Log.i(TAG, "Showing leaderboards...");

        final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_ApiClient);

        if (intent != null)
        {
            result = true;

            m_Activity.runOnUiThread(new Runnable()
            {
                @Override 
                public void run()
                {
                    // Request code 2; handleConnected treats any positive code other than 1 as a
                    // request for leaderboards.
                    m_Activity.startActivityForResult(intent, 2);
                }
            });
        }
            
        return result;
    }

    /*==========================================================================*/

    public boolean isAchievementHidden(String id)
    {
        boolean result = false;

        // An unknown id, or a query made before the load in onConnected completes, gives false,
        // just as a visible achievement does.
        Achievement achievement = findAchievement(id);

        if (achievement != null)
        {
            result = (achievement.getState() == Achievement.STATE_HIDDEN);
        }

        return result;
    }

    /*==========================================================================*/

    public boolean isAchievementCompleted(String id)
    {
        boolean result = false;

        Achievement achievement = findAchievement(id);

        if (achievement != null)
        {
            // Only STATE_UNLOCKED counts, so revealed and hidden achievements both report false.
            result = (achievement.getState() == Achievement.STATE_UNLOCKED);
        }

        return result;
    }

    /*==========================================================================*/

    public float getAchievementProgress(String id)
    {
        float result = 0;

        Achievement achievement = findAchievement(id);

        if (achievement != null)
        {
            // An incremental achievement reports current over total steps, so 3 of 10 gives 0.3,
            // and the totalSteps check keeps a zero total from dividing. Any other type gives 1.0
            // once unlocked and 0 otherwise.
            if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
            {
                int totalSteps = achievement.getTotalSteps();
                int currentSteps = achievement.getCurrentSteps();

                if (totalSteps > 0)
                    result = (float)currentSteps / totalSteps;
            }
            else
            {
                // isAchievementCompleted scans the buffer again for the same id.
                if (isAchievementCompleted(id))
                {
                    result = 1.0f;
                }
            }
        }
     
        return result;
    }

    /*==========================================================================*/

    public void reportAchievementProgress(final String id, float progress)
    {
        Log.i(TAG, "Requesting achievements state reset...");

        // progress is a fraction where 1.0 means done; an unknown id, or a call made before the
        // achievements have loaded, sends nothing.
        Achievement achievement = findAchievement(id);

        if (achievement != null)
        {
            if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
            {
                // Convert the relative progress into absolute steps...
                int totalSteps = achievement.getTotalSteps();
                // For example, progress 0.25 of 10 total steps gives Math.round(2.5) = 3 steps,
                // and 1.0 gives all 10. Non-incremental achievements get no steps request.
                int newSteps = Math.round(progress * totalSteps);
                Games.Achievements.setSteps(m_ApiClient, id, newSteps);
            }

            // An unlock is sent for any type at 1.0 or above, after setSteps for incremental ones.
            // The cached buffer is not updated, so the query methods show the old state until the
            // next load in onConnected.
            if (progress >= 1.0f)
                Games.Achievements.unlock(m_ApiClient, id);
        }
    }

    /*==========================================================================*/

    public void resetAchievements()
    {
        // Resetting achievements goes through the REST management API, so we fetch...
        //  ...an oauth token and post the reset request in the background.

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                String token = null;

                try
                {
                    // Retrieve the oauth 2.0 access token...
                    Bundle appActivities = new Bundle();
                    // The visible-activities bundle names the reset endpoint that the token will
                    // be used for.
                    appActivities.putString(
                        GoogleAuthUtil.KEY_REQUEST_VISIBLE_ACTIVITIES,
                        "https://www.googleapis.com/games/v1management/achievements/reset");

                    // getToken blocks and can throw, which is why this runs in doInBackground; an
                    // exception or a null token ends the task before any request is made.
                    token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient),
                        "oauth2:https://www.googleapis.com/auth/games", appActivities);

                    if (token == null)
                        return null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }

                // Request the reset (POST)...
                HttpClient client = new DefaultHttpClient();

                // The token travels as the access_token query parameter, and the POST has no body.
                HttpPost httpPost = new HttpPost(
                    "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token);

                try
                {
                    HttpResponse response = client.execute(httpPost);

                    // The response body is read only to be logged, whatever the status, so the
                    // outcome appears only in the debug log.
                    String json = EntityUtils.toString(response.getEntity());

                    Log.d(TAG, "Reset achievements response:\n" + json);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Each reset has its own client, so its connections are released here.
                    client.getConnectionManager().shutdown();
                }

                return null;
            }
        };

        // resetAchievements returns at once, and the cached achievement buffer is not reloaded
        // after the reset.
        task.execute();
    }

    /*==========================================================================*/

    public boolean submitScore(String leaderboardId, long score)
    {
        // The pending result is not inspected, so true means only that the request was handed to
        // the client.
        Games.Leaderboards.submitScore(m_ApiClient, leaderboardId, score);

        return true;
    }

    /*==========================================================================*/

    private Achievement findAchievement(String id)
    {
        Achievement result = null;

        if (m_Achievements != null)
        {
            // A linear scan where the first exact, case-sensitive match wins; a null id never
            // matches, so it yields null, as an unloaded buffer does.
            for (int i=0; i<m_Achievements.getCount(); i++)
            {
                Achievement achievement = m_Achievements.get(i);

                if (achievement.getAchievementId().equals(id))
                {
                    result = achievement;
                    break;
                }
            }
        }

        return result;
    }

    /*==========================================================================*/

    private void handleConnected()
    {
        // Any successful connection clears an earlier sign-in cancellation.
        m_SignInCancelled = false;

        if (m_ShowReturnCode > 0)
        {
            // Read and cleared before the screen is reopened, so the next connection notifies
            // native code instead of reopening the screen again.
            int returnCode = m_ShowReturnCode;
            m_ShowReturnCode = 0;

            Log.i(TAG, "Reconnected.");

            if (returnCode == 1)
                showAchievements();
            else 
                showLeaderboards();
        }
        else
        {
            Log.i(TAG, "Connected.");
            // Native code is notified only on a plain connection; a reconnect that reopens a
            // screen sends no second notification.
            notifyServiceConnected();
        }
    }

    /*==========================================================================*/

    private void handleConnectionCancel()
    {
        Log.i(TAG, "Connection cancelled.");

        m_SignInCancelled = true;
        // A cancellation is reported through its own native call, not as a failure.
        notifyServiceConnectionCancel();
    }

    /*==========================================================================*/

    private void handleConnectionFailed(String err)
    {
        Log.i(TAG, "Connection failed: " + err);

        // Suspensions, failed resolution results and errors with no resolution all reach native
        // code through this one method.
        notifyServiceConnectionFailed(err);
    }

    /*==========================================================================*/

    private void showErrorDialog(int errorCode)
    {
        // Show the Google Play Services error dialog; cancelling it ends error resolution...
        if (errorCode >= 0)
        {
            // The dialog may start its own resolution under REQUEST_RESOLVE_ERROR, which returns
            // through onActivityResult; cancelling the dialog calls onDialogDismissed.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, m_Activity, REQUEST_RESOLVE_ERROR,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onDialogDismissed();
                    }
                }
            );

            // There is no dialog for an error with no fix; the caller still reports the failure.
            if (dialog != null)
                dialog.show();
        }
    }

    /*==========================================================================*/

    public void onDialogDismissed()
    {
        // Public, so the owner can also end an error resolution and let the next failure be
        // handled.
        m_ResolvingError = false;
    }

    /*==========================================================================*/

    private String connectionSuspendedErrorString(int cause)
    {
        String result;

        // The two known causes map to their constant names; any other, such as 7, gives "7 is no
        // known connection suspension cause.".
        switch (cause)
        {
            case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST: 
                result = "CAUSE_NETWORK_LOST"; 
                break;

            case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED: 
                result = "CAUSE_SERVICE_DISCONNECTED"; 
                break;

            default:
                result = Integer.toString(cause) + " is no known connection suspension cause.";
                break;
        }

        return result;
    }

    /*==========================================================================*/

    private String activityResultErrorString(int resultCode)
    {
        String result;

        switch (resultCode)
        {
            case Activity.RESULT_CANCELED: result = "RESULT_CANCELED"; break;
            case Activity.RESULT_OK: result = "RESULT_OK"; break;

            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED: result = "RESULT_APP_MISCONFIGURED"; break;
            case GamesActivityResultCodes.RESULT_LEFT_ROOM: result = "RESULT_LEFT_ROOM"; break;
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED: result = "RESULT_LICENSE_FAILED"; break;
            case GamesActivityResultCodes.RESULT_NETWORK_FAILURE: result = "RESULT_NETWORK_FAILURE"; break;
            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED: result = "RESULT_RECONNECT_REQUIRED"; break;
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED: result = "RESULT_SIGN_IN_FAILED"; break;

            default:
                result = Integer.toString(resultCode) + " is no activity result.";
                break;
        }

        return result;
    }

    /*==========================================================================*/

    private native void notifyServiceConnected();
    /**
     * These native methods are the only route by which outcomes reach native code, and each is
     * called from exactly one handler: handleConnected, handleConnectionFailed or
     * handleConnectionCancel.
     */
    private native void notifyServiceConnectionFailed(String err);
    private native void notifyServiceConnectionCancel();

}

/*==========================================================================*/
