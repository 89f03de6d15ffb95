package com.cyvotor.igo.javaclient.utils;

import java.io.BufferedInputStream;
import java.io.IOException;

public class EncodingDetector
{
    /**
     * Names the charset of the text from its byte-order mark: UTF-8, UTF-16LE or UTF-16BE, and
     * UTF-8 where there is none. The stream is left at the first byte after the mark.
     */
    public static String detect(BufferedInputStream in) throws IOException
    {
        in.mark(3);
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        in.reset();
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            in.skip(3);
            return "UTF-8";
        }
        if (b0 == 0xFF && b1 == 0xFE) {
            in.skip(2);
            return "UTF-16LE";
        }
        if (b0 == 0xFE && b1 == 0xFF) {
            in.skip(2);
            return "UTF-16BE";
        }
        return "UTF-8";
    }
}
