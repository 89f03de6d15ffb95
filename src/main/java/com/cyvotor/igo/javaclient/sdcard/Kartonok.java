package com.cyvotor.igo.javaclient.sdcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of Karton; clone() keeps the type.
 */
public class Kartonok extends ArrayList<Karton>
{
    /**
     * Orders the entries by the value of key, compared as text; entries without it come first.
     */
    public void sort(final String key)
    {
        Collections.sort(this, new Comparator<Karton>() {
            @Override
            public int compare(Karton a, Karton b)
            {
                String x = a.get(key);
                String y = b.get(key);
                if (x == null)
                    return y == null ? 0 : -1;
                return y == null ? 1 : x.compareTo(y);
            }
        });
    }

    public void reverse()
    {
        Collections.reverse(this);
    }
}
