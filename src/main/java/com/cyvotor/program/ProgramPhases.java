package com.cyvotor.program;

/**
 * The phase of the program's life; it becomes RUNNING once the launcher activity is created.
 */
public class ProgramPhases
{
    public enum Phase
    {
        STARTING,
        RUNNING,
    }

    private static final ProgramPhases mInstance = new ProgramPhases();

    private volatile Phase mPhase = Phase.STARTING;

    public static ProgramPhases getInstance()
    {
        return mInstance;
    }

    public Phase getPhase()
    {
        return mPhase;
    }

    public void setPhase(Phase phase)
    {
        mPhase = phase;
    }
}
