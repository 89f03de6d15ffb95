package com.cyvotor.igo.javaclient;

/**
 * Calls into the navigation engine (Config.libName).
 */
public class NNG
{
    public static class MajMinNumbers
    {
        public boolean valid;
        public int major;
        public int minor;
    }

    public static native void OnAudioFocusLoss();

    /**
     * The major and minor numbers of a block device; valid is false for anything else.
     */
    public static native MajMinNumbers GetBlockDeviceMajMin(String path);
}
