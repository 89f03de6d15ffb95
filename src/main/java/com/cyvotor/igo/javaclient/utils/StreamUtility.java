package com.cyvotor.igo.javaclient.utils;

import android.content.res.Resources;

import com.cyvotor.igo.javaclient.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StreamUtility
{
    /**
     * Reads the stream to its end as text. It does not rely on a known length, so files under
     * /proc and /sys, whose length reads 0, are read whole.
     */
    public static String readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString();
    }

    public static String readFile(String path) throws IOException
    {
        InputStream in = new FileInputStream(path);
        try {
            return readStream(in);
        } finally {
            in.close();
        }
    }

    public static boolean isDirectory(String path)
    {
        return new File(path).isDirectory();
    }

    /**
     * Names in dir that match the pattern; an empty array when dir cannot be listed.
     */
    public static String[] getFileList(String dir, Pattern pattern)
    {
        List<String> result = new ArrayList<String>();
        String[] names = new File(dir).list();
        if (names != null) {
            for (String name : names) {
                if (pattern.matcher(name).matches())
                    result.add(name);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Writes the raw resource name to target, creating its folder. A resource too large to ship
     * whole is split into name_1, name_2, ... and these parts are joined in order.
     */
    public static void unsplitAsset(Resources res, String name, String target) throws IOException
    {
        String packageName = Config.packageName;
        List<Integer> parts = new ArrayList<Integer>();
        int id = res.getIdentifier(name, "raw", packageName);
        if (id != 0) {
            parts.add(id);
        } else {
            for (int i = 1; (id = res.getIdentifier(name + "_" + i, "raw", packageName)) != 0; i++)
                parts.add(id);
        }
        if (parts.isEmpty())
            throw new IOException("Missing asset " + name);
        File file = new File(target);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            for (int part : parts) {
                InputStream in = res.openRawResource(part);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }
}
