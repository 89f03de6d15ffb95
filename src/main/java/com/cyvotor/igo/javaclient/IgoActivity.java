/*
 * Registers itself with Application and sets the program phase to RUNNING when created, then
 * passes each resume and pause on to the ResumeHandler listeners.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.os.Bundle;

import com.cyvotor.program.ProgramPhases;

/**
 * The launcher activity. It has no layout: the engine draws the map.
 */
public class IgoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Application.setIgoActivity(this);
        ProgramPhases.getInstance().setPhase(ProgramPhases.Phase.RUNNING);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ResumeHandler.INSTANCE.onResume();
    }

    @Override
    protected void onPause()
    {
        // Listeners hear of the pause before super.onPause runs, the mirror of onResume, where
        // they hear after super.
        ResumeHandler.INSTANCE.onPause();
        super.onPause();
    }
}
