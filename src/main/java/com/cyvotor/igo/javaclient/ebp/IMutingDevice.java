/*
 * A device that can mute and unmute the audio.
 */
package com.cyvotor.igo.javaclient.ebp;

public interface IMutingDevice
{
    void Mute();

    void Unmute();
}
