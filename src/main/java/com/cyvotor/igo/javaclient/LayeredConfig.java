package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings from several files, each added at a layer. A higher layer wins over a lower one, and
 * within a layer the value added last wins. An absent key, or a value that does not parse as the
 * type asked for, gives the default.
 */
public class LayeredConfig
{
    private final Map<String, TreeMap<Integer, String>> mValues = new HashMap<String, TreeMap<Integer, String>>();

    public synchronized void add(int layer, String section, String key, String value, String source)
    {
        String name = section + "." + key;
        TreeMap<Integer, String> layers = mValues.get(name);
        if (layers == null) {
            layers = new TreeMap<Integer, String>();
            mValues.put(name, layers);
        }
        layers.put(layer, value);
        DebugLogger.D5("LayeredConfig", source + ": [" + section + "] " + key + "=" + value + " (layer " + layer + ")");
    }

    public synchronized String getString(String section, String key, String def)
    {
        TreeMap<Integer, String> layers = mValues.get(section + "." + key);
        return layers == null ? def : layers.lastEntry().getValue();
    }

    public int getInt(String section, String key, int def)
    {
        try {
            return Integer.parseInt(getString(section, key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String section, String key, long def)
    {
        try {
            return Long.parseLong(getString(section, key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble(String section, String key, double def)
    {
        try {
            return Double.parseDouble(getString(section, key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBool(String section, String key, boolean def)
    {
        String value = getString(section, key, "").trim();
        if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"))
            return true;
        if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off"))
            return false;
        return def;
    }
}
