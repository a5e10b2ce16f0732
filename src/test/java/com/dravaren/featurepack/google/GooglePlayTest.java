package com.dravaren.featurepack.google;

import static com.google.android.gms.games.achievement.Achievement.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dravaren.engine.EngineActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.PlayServicesStandIn;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * GooglePlay in the engine stand-in's activity, on a games service with one player and four
 * achievements, called as the engine's native side calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest
{
    private static final ConnectionResult SIGN_IN_REQUIRED =
        new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("sign-in"));
    /**
     * The body the shadow returns for every request; the reset test expects it to be logged word
     * for word.
     */
    private static final String RESET_ANSWER = "{\"kind\":\"games#achievementResetAllResponse\"}";
    /**
     * Static because Robolectric, not the test, creates the shadow instance, so the shadow can
     * only reach static state; the list outlives each test, so a test that counts posts must clear
     * it first.
     */
    private static final List<HttpUriRequest> s_Posts = new ArrayList<>();

    /**
     * Replaced on every re-creation, and m_GooglePlay with it, because each new EngineActivity
     * builds its own GooglePlay in onCreate.
     */
    private ActivityController<EngineActivity> m_Controller;
    private GooglePlay m_GooglePlay;

    /*==========================================================================*/

    /** Answers Apache HttpClient here (robolectric.properties), so that no test reaches the real host. */
    @Implements(className = "org.apache.http.impl.client.CloseableHttpClient", isInAndroidSdk = false)
    public static class ShadowCloseableHttpClient
    {
        /**
         * Every request, whatever its method or URI, is recorded and answered with 200 and
         * RESET_ANSWER.
         */
        @Implementation
        protected CloseableHttpResponse execute(HttpUriRequest request)
        {
            s_Posts.add(request);
            Answer answer = new Answer();
            answer.setEntity(new StringEntity(RESET_ANSWER, "UTF-8"));
            return answer;
        }
    }

    /**
     * BasicHttpResponse has no close(), which CloseableHttpResponse requires; there is no
     * connection or stream behind this answer, so close() has nothing to release.
     */
    private static class Answer extends BasicHttpResponse implements CloseableHttpResponse
    {
        Answer()
        {
            super(HttpVersion.HTTP_1_1, 200, "OK");
        }

        @Override
        public void close()
        {
        }
    }

    /*==========================================================================*/

    @Before
    public void startEngine()
    {
        PlayServicesStandIn.reset();
        PlayServicesStandIn.player = new Player("p-17", "Ada");
        PlayServicesStandIn.accountName = "ada@example.com";
        // Order matters: reportedProgressReachesTheService reads index 1 as "secret" and index 2
        // as "steps". "steps" at 2 of 10 gives progress 0.2, and "empty" has zero total steps, for
        // which the tests expect 0 rather than a division by zero.
        PlayServicesStandIn.achievements.add(new Achievement("won", TYPE_STANDARD, STATE_UNLOCKED, 0, 0));
        PlayServicesStandIn.achievements.add(new Achievement("secret", TYPE_STANDARD, STATE_HIDDEN, 0, 0));
        PlayServicesStandIn.achievements.add(new Achievement("steps", TYPE_INCREMENTAL, STATE_REVEALED, 2, 10));
        PlayServicesStandIn.achievements.add(new Achievement("empty", TYPE_INCREMENTAL, STATE_REVEALED, 0, 0));
        startActivity();
    }

    /*==========================================================================*/

    private void startActivity()
    {
        // setup() runs create, start and resume, so GooglePlay's constructor, start() and resume()
        // have all run before the test body.
        m_Controller = Robolectric.buildActivity(EngineActivity.class).setup();
        m_GooglePlay = m_Controller.get().getGooglePlay();
        // Runs whatever the lifecycle posted, so each test begins with nothing left pending on the
        // main looper.
        idle();
    }

    /*==========================================================================*/

    private void recreate()
    {
        // Robolectric saves the old activity's state into a Bundle, destroys it and creates a new
        // one from that Bundle, which is how GooglePlay's flags reach the new instance.
        m_Controller.recreate();
        m_GooglePlay = m_Controller.get().getGooglePlay();
        idle();
    }

    /*==========================================================================*/

    private void signIn()
    {
        // connect() only posts the connection; idle() then runs it and the achievements load that
        // follows, so after signIn the engine has been told "connected" unless a failure is set.
        m_GooglePlay.connect();
        idle();
    }

    /*==========================================================================*/

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /*==========================================================================*/

    private ShadowActivity engine()
    {
        // The shadow records activities started for a result and can push a result back into the
        // activity's onActivityResult, which forwards it to GooglePlay.
        return shadowOf(m_Controller.get());
    }

    /*==========================================================================*/

    // What the engine's native side received, in order.
    private static List<String> engineLines()
    {
        // Lines build up over the whole test, so earlier notifications stay in the list.
        return ShadowLog.getLogsForTag("Engine").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /*==========================================================================*/

    private static String lastEngineLine()
    {
        List<String> lines = engineLines();
        // Throws when nothing has been logged yet, so call it only after a step that must have
        // notified the engine.
        return lines.get(lines.size() - 1);
    }

    /*==========================================================================*/
    // Set-up, sign-in and sign-out

    @Test
    public void connectNotifiesTheEngineOnceTheAchievementsAreLoaded()
    {
        m_GooglePlay.connect();
        assertTrue(m_GooglePlay.isConnecting());
        assertFalse(m_GooglePlay.isConnected());

        // First the connection, then the achievements' load: only that tells the engine.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(m_GooglePlay.isConnected());
        assertEquals(Collections.emptyList(), engineLines());
        // The client is connected but the achievements are not yet loaded, so progress still reads
        // 0.
        assertEquals(0f, m_GooglePlay.getAchievementProgress("steps"), 0);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Arrays.asList("connected"), engineLines());
        // 2 of 10 steps gives 2 / 10 = 0.2.
        assertEquals(0.2f, m_GooglePlay.getAchievementProgress("steps"), 1e-6);

        // Connecting again while connected tells the engine again at once.
        m_GooglePlay.connect();
        assertFalse(m_GooglePlay.isConnecting());
        assertEquals(Arrays.asList("connected", "connected"), engineLines());
    }

    /*==========================================================================*/

    @Test
    public void withoutPlayServicesTheLifecycleRunsWithoutAClient()
    {
        // With SERVICE_MISSING, the second activity built here is expected to have no client, and
        // every call below must pass quietly with nothing told to the engine.
        PlayServicesStandIn.availability = ConnectionResult.SERVICE_MISSING;
        startActivity();

        assertFalse(m_GooglePlay.isServiceAvailable());
        // 1001 is the sign-in resolution's request code; with no client even RESULT_OK must not
        // try to connect.
        engine().callOnActivityResult(1001, Activity.RESULT_OK, null);
        Bundle state = new Bundle();
        m_Controller.saveInstanceState(state);
        assertFalse(state.containsKey("sign_in_cancelled"));
        m_Controller.pause().stop().destroy();
        assertEquals(Collections.emptyList(), engineLines());
    }

    /*==========================================================================*/

    @Test
    public void disconnectAndStopEndTheConnection()
    {
        signIn();
        m_GooglePlay.disconnect();
        assertFalse(m_GooglePlay.isConnected());

        signIn();
        assertTrue(m_GooglePlay.isConnected());
        // EngineActivity forwards onStop to GooglePlay.stop(), which is expected to end the
        // connection.
        m_Controller.pause().stop();
        assertFalse(m_GooglePlay.isConnected());
    }

    /*==========================================================================*/
    // Sign-in trouble and re-creation

    @Test
    public void aResolvableFailureStartsOneResolutionAndItsSuccessConnects()
    {
        PlayServicesStandIn.connectionFailure = SIGN_IN_REQUIRED;
        signIn();
        // getNextStartedActivityForResult removes the entry it returns, so the null below means no
        // new screen was started.
        ShadowActivity.IntentForResult resolution = engine().getNextStartedActivityForResult();
        assertEquals(1001, resolution.requestCode);
        // A second attempt while the first resolution is still open must not start another one.
        signIn();
        assertNull(engine().getNextStartedActivityForResult());

        // Cleared before the result arrives so that the reconnect that RESULT_OK sets off
        // succeeds.
        PlayServicesStandIn.connectionFailure = null;
        // Delivers the result with the resolution's request code, 1001, to onActivityResult.
        engine().receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("connected"), engineLines());
    }

    /*==========================================================================*/

    @Test
    public void theResolutionsOtherResultsReachTheEngine()
    {
        // No resolution was started here; a cancel alone must set the flag and notify the engine.
        engine().callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("connection cancelled", lastEngineLine());
        assertTrue(m_GooglePlay.wasSignInCancelled());

        engine().callOnActivityResult(1001, GamesActivityResultCodes.RESULT_LICENSE_FAILED, null);
        assertEquals("connection failed: RESULT_LICENSE_FAILED", lastEngineLine());
        // 42 matches neither RESULT_OK, RESULT_CANCELED nor a games result code, so the message
        // carries the bare number.
        engine().callOnActivityResult(1001, 42, null);
        assertEquals("connection failed: 42 is no activity result.", lastEngineLine());
    }

    /*==========================================================================*/

    @Test
    public void anUnresolvableFailureShowsTheErrorDialogUntilItIsCancelled()
    {
        PlayServicesStandIn.connectionFailure = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
        signIn();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("connection failed: NETWORK_ERROR"), engineLines());
        // While that dialog is showing, a new attempt must neither report again nor open a second
        // dialog.
        signIn();
        assertEquals(1, engineLines().size());

        // Cancelling fires the listener given to getErrorDialog, after which the next failure is
        // reported and shows a new dialog.
        dialog.cancel();
        idle();
        signIn();
        assertEquals(2, engineLines().size());

        // An error with no dialog is still reported.
        ShadowDialog.getLatestDialog().cancel();
        PlayServicesStandIn.connectionFailure = new ConnectionResult(99, null);
        signIn();
        assertEquals("connection failed: UNKNOWN_ERROR_CODE(99)", lastEngineLine());
    }

    /*==========================================================================*/

    @Test
    public void aSuspensionSendsItsCause()
    {
        signIn();
        PlayServicesStandIn.suspend(ConnectionCallbacks.CAUSE_NETWORK_LOST);
        assertEquals("connection failed: CAUSE_NETWORK_LOST", lastEngineLine());
        signIn();
        PlayServicesStandIn.suspend(ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        assertEquals("connection failed: CAUSE_SERVICE_DISCONNECTED", lastEngineLine());
        signIn();
        // 9 is neither CAUSE_SERVICE_DISCONNECTED (1) nor CAUSE_NETWORK_LOST (2).
        PlayServicesStandIn.suspend(9);
        assertEquals("connection failed: 9 is no known connection suspension cause.", lastEngineLine());
    }

    /*==========================================================================*/

    @Test
    public void bothFlagsOutliveTheActivitysRecreation()
    {
        // A resolution under way stays under way: the next failure starts no second one.
        PlayServicesStandIn.connectionFailure = SIGN_IN_REQUIRED;
        signIn();
        assertEquals(1001, engine().getNextStartedActivityForResult().requestCode);
        recreate();
        // The recreated activity's shadow has started nothing, so null means GooglePlay kept the
        // in-progress flag across re-creation.
        signIn();
        assertNull(engine().getNextStartedActivityForResult());

        engine().callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        recreate();
        assertTrue(m_GooglePlay.wasSignInCancelled());
        PlayServicesStandIn.connectionFailure = null;
        // A successful sign-in clears the cancelled flag.
        signIn();
        assertFalse(m_GooglePlay.wasSignInCancelled());
    }

    /*==========================================================================*/
    // Player, screens, achievements, scores and the reset

    @Test
    public void thePlayerIsTheSignedInOne()
    {
        // Before sign-in both are empty strings, not null.
        assertEquals("", m_GooglePlay.getPlayerID());
        assertEquals("", m_GooglePlay.getPlayerName());
        signIn();
        assertEquals("p-17", m_GooglePlay.getPlayerID());
        assertEquals("Ada", m_GooglePlay.getPlayerName());
    }

    /*==========================================================================*/

    @Test
    public void aScreenThatNeedsAReconnectOpensAgainAfterIt()
    {
        signIn();
        // Each screen is expected to carry its own request code: 1 for achievements, 2 for
        // leaderboards.
        assertTrue(m_GooglePlay.showAchievements());
        assertReopens("com.google.android.gms.games.SHOW_ACHIEVEMENTS", 1);
        assertTrue(m_GooglePlay.showLeaderboards());
        assertReopens("com.google.android.gms.games.SHOW_LEADERBOARDS", 2);
        // The reconnections told the engine nothing.
        assertEquals(Arrays.asList("connected"), engineLines());
    }

    /*==========================================================================*/

    private void assertReopens(String action, int requestCode)
    {
        // The first entry is the screen the show call opened.
        ShadowActivity.IntentForResult screen = engine().getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        assertEquals(requestCode, screen.requestCode);

        // RESULT_RECONNECT_REQUIRED makes GooglePlay reconnect; once idle has run the
        // reconnection, the same screen must open again with the same request code.
        engine().callOnActivityResult(requestCode, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idle();
        screen = engine().getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        assertEquals(requestCode, screen.requestCode);
    }

    /*==========================================================================*/

    @Test
    public void achievementStateFollowsTheLoadedAchievements()
    {
        signIn();
        assertTrue(m_GooglePlay.isAchievementHidden("secret"));
        assertFalse(m_GooglePlay.isAchievementHidden("won"));
        assertTrue(m_GooglePlay.isAchievementCompleted("won"));
        assertFalse(m_GooglePlay.isAchievementCompleted("secret"));

        assertEquals(0.2f, m_GooglePlay.getAchievementProgress("steps"), 1e-6);
        assertEquals(0f, m_GooglePlay.getAchievementProgress("empty"), 0);
        assertEquals(1f, m_GooglePlay.getAchievementProgress("won"), 0);
        assertEquals(0f, m_GooglePlay.getAchievementProgress("secret"), 0);

        // An id the service does not know answers false, false and 0 rather than failing.
        assertFalse(m_GooglePlay.isAchievementHidden("unknown"));
        assertFalse(m_GooglePlay.isAchievementCompleted("unknown"));
        assertEquals(0f, m_GooglePlay.getAchievementProgress("unknown"), 0);
    }

    /*==========================================================================*/

    @Test
    public void reportedProgressReachesTheService()
    {
        signIn();
        Achievement secret = PlayServicesStandIn.achievements.get(1);
        Achievement steps = PlayServicesStandIn.achievements.get(2);

        // 0.25 of 10 steps rounds to 3.
        m_GooglePlay.reportAchievementProgress("steps", 0.25f);
        assertEquals(3, steps.getCurrentSteps());
        assertEquals(STATE_REVEALED, steps.getState());
        // 1f of 10 steps is all 10, which unlocks it.
        m_GooglePlay.reportAchievementProgress("steps", 1f);
        assertEquals(STATE_UNLOCKED, steps.getState());

        // A standard achievement has no steps, so partial progress leaves it as it was and only 1f
        // unlocks it.
        m_GooglePlay.reportAchievementProgress("secret", 0.5f);
        assertEquals(STATE_HIDDEN, secret.getState());
        m_GooglePlay.reportAchievementProgress("secret", 1f);
        assertEquals(STATE_UNLOCKED, secret.getState());
    }

    /*==========================================================================*/

    @Test
    public void aSubmittedScoreReachesTheLeaderboard()
    {
        signIn();
        assertTrue(m_GooglePlay.submitScore("weekly", 4200L));
        assertEquals(Long.valueOf(4200L), PlayServicesStandIn.scores.get("weekly"));
    }

    /*==========================================================================*/

    @Test
    public void theResetIsPostedWithTheAccountsTokenOnlyWhenOneWasIssued()
    {
        // AsyncTasks now run at once on the calling thread, so the post and its log line are done
        // when resetAchievements returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        s_Posts.clear();
        signIn();
        m_GooglePlay.resetAchievements();
        assertEquals(0, s_Posts.size());

        PlayServicesStandIn.tokens.put("ada@example.com", "token-5");
        m_GooglePlay.resetAchievements();
        assertEquals(1, s_Posts.size());
        assertEquals("POST", s_Posts.get(0).getMethod());
        // The token travels as the access_token query parameter of the reset URL.
        assertEquals("https://www.googleapis.com/games/v1management/achievements/reset?access_token=token-5",
            s_Posts.get(0).getURI().toString());
        assertTrue(ShadowLog.getLogsForTag("Spark-GooglePlay").stream()
            .anyMatch(log -> log.msg.equals("Reset achievements response:\n" + RESET_ANSWER)));
    }
}
