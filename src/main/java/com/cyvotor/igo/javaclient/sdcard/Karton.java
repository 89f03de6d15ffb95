package com.cyvotor.igo.javaclient.sdcard;

import java.util.HashMap;

/**
 * Properties of one mount or block device, by name.
 */
public class Karton extends HashMap<String, String>
{
}
