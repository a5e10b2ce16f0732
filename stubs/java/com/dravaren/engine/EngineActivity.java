// Stand-in for the game engine's Android activity: it loads the engine's native library (here the
// stand-in stubs/native/engine.c), creates GooglePlay and forwards its lifecycle, as the engine
// does. The rest of the engine is not here.
package com.dravaren.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.google.GooglePlay;

public class EngineActivity extends Activity
{
    static
    {
        System.loadLibrary("engine");
    }

    private GooglePlay m_GooglePlay;

    /*==========================================================================*/

    // The engine's native side calls GooglePlay's public methods on this instance.
    public GooglePlay getGooglePlay()
    {
        return m_GooglePlay;
    }

    /*==========================================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_GooglePlay = new GooglePlay(this, savedInstanceState);
    }

    /*==========================================================================*/

    @Override
    protected void onStart()
    {
        super.onStart();
        m_GooglePlay.start();
    }

    /*==========================================================================*/

    @Override
    protected void onResume()
    {
        super.onResume();
        m_GooglePlay.resume();
    }

    /*==========================================================================*/

    @Override
    protected void onPause()
    {
        m_GooglePlay.pause();
        super.onPause();
    }

    /*==========================================================================*/

    @Override
    protected void onStop()
    {
        m_GooglePlay.stop();
        super.onStop();
    }

    /*==========================================================================*/

    @Override
    protected void onDestroy()
    {
        m_GooglePlay.destroy();
        super.onDestroy();
    }

    /*==========================================================================*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        m_GooglePlay.onActivityResult(requestCode, resultCode, data);
    }

    /*==========================================================================*/

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        m_GooglePlay.onSaveInstanceState(outState);
    }
}
