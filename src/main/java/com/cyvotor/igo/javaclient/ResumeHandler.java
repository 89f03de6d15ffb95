/*
 * The single INSTANCE keeps a set of listeners and calls each one's onResume or onPause whenever
 * IgoActivity relays those events to it.
 */
package com.cyvotor.igo.javaclient;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the launcher activity's resume and pause on to every listener.
 */
public enum ResumeHandler
{
    INSTANCE;

    public interface OnActivityStateChangeListener
    {
        void onPause();

        void onResume();
    }

    /**
     * A copy-on-write list lets a listener add or remove itself inside a callback; the loop goes
     * on over the snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<OnActivityStateChangeListener> mListeners = new CopyOnWriteArrayList<OnActivityStateChangeListener>();

    public void addListener(OnActivityStateChangeListener listener)
    {
        // addIfAbsent keeps a listener from being registered twice, so it is called once per
        // event.
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(OnActivityStateChangeListener listener)
    {
        mListeners.remove(listener);
    }

    void onResume()
    {
        for (OnActivityStateChangeListener listener : mListeners)
            listener.onResume();
    }

    void onPause()
    {
        for (OnActivityStateChangeListener listener : mListeners)
            listener.onPause();
    }
}
