/*
 * Holds process-wide settings as static fields: compiled-in defaults first, then values from
 * INI-style sources stacked in one shared LayeredConfig. The static initializer calls
 * reload(RELOAD_AT_INIT). That call parses a bundled sys.txt and a device .ini taken from
 * config.zip, then runs UpdateCache to copy selected keys back into the fields. Between its two
 * UpdateCache calls, reload lets detectRootPaths move sdcardRoot and sdcardDir by probing
 * configured lists and /proc/mounts, and then external sys.txt files can add more layers. The
 * getBool/getInt/getString accessors read that same LayeredConfig, so they work only after some
 * key has been loaded. The class also locates an EGL library from egl.cfg and can write a small
 * length-based checksum file.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.utils.EncodingDetector;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("all")
public class Config
{
    private static final String logname = "Config";

    /**
     * Evaluated when the class loads, so Application.anApplication must already be non-null then;
     * otherwise class initialization fails with a NullPointerException.
     */
    public static final String packageName = Application
            .anApplication.getApplicationContext().getPackageName();

    /**
     * A comparison of two constant strings, which is true here; the flags below built the same way
     * have fixed values too.
     */
    public static final boolean inAppShopEnabled = "1".equals("1");

    public static final String libName = "igo_jni";
    public static final String appname = "iGO_Avic";

    public static final boolean isGooglePlay = true;
    public static final boolean useCustomLicensingPolicy = false;

    // Obfuscated Play Store licensing public key
    public static byte[] playStorePublicKey = { /* PLAY_STORE_PUBLIC_KEY */ };
    public static boolean publicKeyDecodeNeeded = true;

    /**
     * Internal folder for the app, e.g. the data directory plus "/data/" plus the package name
     * plus "/". getAliasesIni and getDeviceConfig extract config.zip here when reading from
     * assets, and reload looks for a sys.txt here.
     */
    public static final String serverFolder = android.os.Environment.getDataDirectory() + "/data/"
            + packageName + "/";
    public static final String licensezip = "license.zip";
    public static final String contentzip = "content.zip";
    public static final String resourceszip = "resources.zip";
    public static final String pluginszip = "ui_plugins.zip";

    public static final String[] extlist_license = {
            ".lic",
            ".lyc",
    };
    public static final String[] extlist_lang = {
            ".zip",
            ".gro",
    };
    public static final String[] extlist_voice = {
            ".zip",
            ".gro",
    };
    public static final String[] extlist_plugins = {
            ".zip",
    };

    public static final String[] assets_to_install = {
            "data.zip",
            "data.gro",
            "branding.zip",
            "branding.gro",
    };

    public static final String oslangcodes_ini = "content/config/oslangcodes.ini";

    public static final String link_to_sdcard_igo_dir = "android_linked_root";

    public static final int def_mediascanning_timeout = 20*1000;

    /**
     * Prefix that translatePath puts on relative paths; it starts equal to serverFolder.
     */
    public static String serverStartDir = serverFolder;

    public static final String[] gravis71g_build_model_names = {
            "Gravis 71G",
            "C_701",
    };

    public static final boolean destroy_with_activity = "1".equals("1");

    public static final int def_startengine_timeout = 120000;

    /**
     * Evaluates to true, since "1" never equals "".
     */
    public static final boolean install_to_sd = !"1".equals("");
    /**
     * Evaluates to false, because "" equals "". sd_config_allowed copies it, so reload skips both
     * the external device config and the sd sys.txt.
     */
    public static final boolean load_systxt_from_sd = !"".equals("");

    private static final boolean sd_config_allowed = load_systxt_from_sd;

    /**
     * Both this flag and is_synctool evaluate to false.
     */
    public static final boolean is_toolbox = "".equals("1");
    public static final boolean is_synctool = "".equals("1");

    /*
     * Sync tool settings
     */
    public static String def_generic_synctool_igo_package_name = "com.cyvotor.igo.javaclient";
    public static int def_generic_synctool_kill_igo_trycount = 3;
    public static int def_generic_synctool_waiting_time = 1000;

    /**
     * Both operands are false, so debug is false and logcat_level starts at 3.
     */
    public static final boolean debug = !"".equals("") || "".equals("DEBUG");
    public static final boolean gdb = !"".equals("") || "".equals("GDB");

    /**
     * First folder name that detectRootPaths probes for; UpdateCache can replace it with the
     * folders.data_folder_name key.
     */
    public static String dataFolderName = packageName;
    public static String content_folder = null;
    /*
     * Create sdcardDir at init if it is missing
     */
    public static boolean create_sdcard_dir = true;
    public static boolean check_folders_after_rebuild = false;

    /*
     * Default list of dirs to search for the content dir
     */
    public static final String def_linked_root_list = null;

    public static String ux_plugin_folder = "ux";

    public static boolean location_gps = true;
    public static boolean location_net = true;
    public static boolean location_nmea = false;
    public static boolean accuracy_workaround = false;
    public static boolean location_log = false;
    // default position (if no position is available)
    public static double default_latitude = Double.NaN;
    public static double default_longitude = Double.NaN;

    public static final boolean def_start_on_boot = "0".equals("1");

    /*
     * Set to true, if we should start service in foreground
     */
    public static boolean start_service_foreground = false;

    public static String logcat_file = null;
    public static String logcat_tag = "cyvotor";
    /**
     * 3 here, because debug is false; UpdateCache may override it with android.logcat_level.
     */
    public static int logcat_level = debug ? 5 : 3;
    public static int logcat_oslevel = 5;
    public static boolean logcat_date = true;
    public static boolean logcat_thread = false;
    public static String logcat_pid = ": ";
    public static int logcat_file_delay = 0;

    public static int log_fps = 0;

    public static final String def_imei = null;

    public static boolean getdeviceid_gemini = false;
    public static final int def_getdeviceid_trycount = 5;

    public static final String def_locked_to = null;

    public static int memorywatcher_timeout_foreground = 30*1000;
    /**
     * Kept as a long because UpdateCache reads it with getLong; -1 is its default.
     */
    public static long memorywatcher_timeout_background = -1;

    public static int update_denied_timeout_foreground = 5*1000;

    public static int background_shutdown_timeout = 600*1000;
    public static int background_shutdown_distance = 100;

    public static final int CANVAS_MATRIX_HACK_NONE = 0;
    public static final int CANVAS_MATRIX_HACK_NULL = 1;
	public static final int CANVAS_MATRIX_HACK_IDENTITY = 2;
	public static final int CANVAS_MATRIX_HACK_INVERT = 3;
    public static final int CANVAS_MATRIX_HACK_INVERT_NEGOFFSET = 4;
    public static final int CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET = 5;
    /**
     * UpdateCache sets this from the names none, null, identity, invert, invert-negoffset or
     * invert-zerooffset in the android section. Any other value leaves it unchanged.
     */
    public static int canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;

    public static final int MOUSE_MATRIX_HACK_NONE = 0;
    public static final int MOUSE_MATRIX_HACK_INVERT = 3;
    /**
     * Defaults to 3. The mouse INVERT value is numerically the same as CANVAS_MATRIX_HACK_INVERT,
     * but the two settings are parsed separately.
     */
    public static int mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;

    public static int navigation_audio_stream = 3;

    public static boolean def_notify_network_status = true;

    public static int dragprocesstime = 20;

    public static int network_jelre_fanyalodunk_timeout = 0;

    public static int gps_lost_timeout = 30*1000;

    public static boolean enableInsertContactWithNewApi = false;

    public static boolean fourway_orientable_device = false;
    public static boolean upside_down_bug = false;

    public static boolean check_gps_timestamp = true;

    public static int horizontal_accuracy_treshold = 100;

    public static int orientationchange_timeout = 4000;

    public static int def_paint_data_unavailable_timeout = 10;

    public static boolean fullscreen = false;

    public static final String def_factory_reset = null;

    public static boolean def_callSystemExit = false;
    /*
     * Message shown when content is missing
     */
    public static String def_customMissingContentMessage = "";

    public static final String def_additional_assets = "";

    public static boolean check_for_dead_links = false;

    public static boolean def_wait_for_closing_igo = false;

    public static boolean def_recheck_igo_folder_after_restart = false;

    public static boolean def_no_zip_if_city_available = false;

    /*
     * The possible values of reason for calling reload()
     */
    public static final int RELOAD_AT_INIT = 0;
    public static final int RELOAD_AT_REINIT = 1;
    public static final int RELOAD_AT_BOOT_RECEIVE = 2;
    public static final int RELOAD_BEFORE_SD_READY = 3;
    public static final int RELOAD_ON_MEDIA_CHANGE = 4;
    public static final int RELOAD_AFTER_REBUILD_DATA = 5;
    public static final int RELOAD_BEFORE_MEDIA_SCANNING = 6;
    public static final int RELOAD_AFTER_MEDIA_SCANNING = 7;

    public static final int audio_mode = AudioManager.MODE_NORMAL;

    public static final String bipbip_filename = "audio/!bipbip.wav";
    public static final int def_bipbip_timeout = 1400;
    public static final boolean def_interface_vfont_enabled = false;
    public static final boolean def_oldViewContactMethod = false;
    public static final boolean def_register_functors = true;
    /**
     * 20000000 as written.
     */
    public static final int def_cache_size = 20000000;
    public static final int def_SOUND_TIMEOUT = 1500; 
    public static final boolean def_sensors_on = false;
    public static final boolean def_use_last_known_position = false;
    public static final boolean def_bipbip_during_call = true;
    public static final boolean def_show_background_notification = true;
    /**
     * 2*6000000 = 12000000.
     */
    public static final int def_on_low_memory = 2*6000000;
    public static final boolean def_has_physical_home_button = true;
    public static final boolean def_speakerphone_on = false;
    public static final boolean def_bt_sco_on = false;
    public static final boolean def_location_log_repeat = true;
    public static final boolean def_setup_audio_path = false;
    public static final String  def_location_log_filename = "LocationManager";
    public static final int def_bt_route = 16;
    public static final int def_wait_for_gdbserver = 60*1000;
    public static final int def_wait_for_sdcard_on_boot = 30*1000;
    public static final boolean def_disable_volume_changed_action = false;
    public static final boolean def_tablet = false;

    public static final boolean sdcard_on_notification_bar = false;
    

    /**
     * Created lazily by the first key=value line that loadConfig parses, and never reset
     * afterwards. Later reloads add layers on top of those already loaded. Until it exists,
     * UpdateCache returns early and the get* accessors dereference null.
     */
    private static LayeredConfig mLayeredConfig = null;
    /**
     * Default external path: the external storage directory plus /Android/data/<package>/.
     * UpdateCache may overwrite it from folders.sdcardpath, and detectRootPaths may replace it or
     * set it to null.
     */
    public static String sdcardRoot = android.os.Environment.getExternalStorageDirectory() + "/Android/data/"
            + packageName + "/";
    /**
     * Starts as sdcardRoot plus "files/". It can be replaced by folders.linked_root or by
     * detectRootPaths, and it is the base for the external config.zip and sys.txt.
     */
    public static String sdcardDir = sdcardRoot + "files/";

    public static final boolean sd_full_on_install_is_fatal = false;

    public static final boolean install_tahoma = false;
    public static final boolean delete_tahoma = true;

    public static final boolean install_tuttifrutti = false;
    public static final boolean delete_tuttifrutti = true;

    public static final boolean delete_old_solib = true;

    public static final int install_timeout = 60000;

    private static final boolean egl_implementation_hardware = true;

    private static final String egl_cfg_missing_fallback = "/system/lib/egl/libGLES_android.so";
    private static final String egl_cfg = "/system/lib/egl/egl.cfg";
    /**
     * find_libEGL formats each pattern with the library name from egl.cfg and tries them in this
     * order, returning the first file that exists.
     */
    private static final String[] egl_variants = {
        "/system/lib/egl/libGLES_%s.so",
        "/system/lib/egl/libEGL_%s.so",
        "/system/lib/egl/libGLES_v1_CM_%s.so",
        "/system/lib/egl/libGLES_v2_%s.so",
    };

    /**
     * Only egl.cfg lines whose display field equals this index are considered.
     */
    private static final int egl_display_index = 0;

    private static final String aliases_ini = "!aliases.ini";

    public static int play_main_exp_version = 0;
    public static int play_patch_exp_version = 0;

    public static final int PLAY_EXP_INVALID_VERSION = 0;

    /**
     * Runs once, when the class loads, so every static field below is initialized before the first
     * reload parses any source.
     */
    static
    {
        reload(RELOAD_AT_INIT);
    }


    /**
     * Copies keys from the layered config into the static fields. Most keys use the field's
     * current value as their default, so a missing key keeps the earlier value and calling this
     * twice is harmless. logcat_pid, fourway_orientable_device and start_service_foreground are
     * the exceptions: their defaults do not depend on the current field, so each call recomputes
     * them.
     */
    private static void UpdateCache()
    {
        // Nothing has been parsed yet, and the getters below would dereference a null
        // mLayeredConfig.
        if(mLayeredConfig == null)
            return;

        location_gps = getBool("gps", "location_gps", location_gps);
        location_net = getBool("gps", "location_net", location_net);
        location_log = getBool("gps", "location_log", location_log);
        default_latitude = getDouble("gps", "default_latitude", default_latitude);
        default_longitude = getDouble("gps", "default_longitude", default_longitude);
        location_nmea = getBool("gps", "location_nmea", location_nmea);
        accuracy_workaround = getBool("gps", "accuracy_workaround", accuracy_workaround);
        // Turning the workaround on forces location_nmea to true, whatever gps.location_nmea says.
        if( accuracy_workaround ) {
        	location_nmea = true;
        	Application.D3(logname, "Android accuracy_workaround enabled");
        } else {
        	Application.D3(logname, "Android accuracy_workaround disabled");
        }
        network_jelre_fanyalodunk_timeout = getInt("gps", "network_jelre_fanyalodunk_timeout", network_jelre_fanyalodunk_timeout);
        Application.D3(logname, String.format("network_jelre_fanyalodunk_timeout = %d", network_jelre_fanyalodunk_timeout));
        check_gps_timestamp = getBool("gps", "check_gps_timestamp", check_gps_timestamp);

        log_fps = getInt("debug", "log_fps", log_fps);

        logcat_file = getString("android", "logcat_file", logcat_file);
        logcat_tag = getString("android", "logcat_tag", logcat_tag);
        logcat_level = getInt("android", "logcat_level", logcat_level);
        logcat_oslevel = getInt("android", "logcat_oslevel", logcat_oslevel);
        logcat_date = getBool("android", "logcat_date", logcat_date);
        logcat_thread = getBool("android", "logcat_thread", logcat_thread);
        // Only true or false is read from the key. For example, with pid 1234 the field becomes "
        // (1234): ", and otherwise it is ": ".
        logcat_pid = getBool("android", "logcat_pid", false) ? " (" + android.os.Process.myPid() + "): " : ": ";
        logcat_file_delay = getInt("android", "logcat_file_delay", logcat_file_delay);
        memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", memorywatcher_timeout_foreground);
        memorywatcher_timeout_background = getLong("android", "memorywatcher_timeout_background", memorywatcher_timeout_background);
        background_shutdown_timeout = getInt("android", "background_shutdown_timeout", background_shutdown_timeout);
        background_shutdown_distance = getInt("android", "background_shutdown_distance", background_shutdown_distance);
        {
            // The default is the current number as text, e.g. "0", and that matches none of the
            // names. A missing key therefore leaves the field unchanged, and numeric strings such
            // as "3" are not parsed.
            String value = getString("android", "canvas_matrix_hack", "" + canvas_matrix_hack);
            if (value.equalsIgnoreCase("none"))
                canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
            else if (value.equalsIgnoreCase("null"))
                canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
            else if (value.equalsIgnoreCase("identity"))
                canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
            else if (value.equalsIgnoreCase("invert"))
                canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
            else if (value.equalsIgnoreCase("invert-negoffset"))
                canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
            else if (value.equalsIgnoreCase("invert-zerooffset"))
                canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;
        }
        {
            // Parsed the same way as canvas_matrix_hack, but only "none" and "invert" are
            // recognised.
            String value = getString("android", "mouse_matrix_hack", "" + mouse_matrix_hack);
            if (value.equalsIgnoreCase("none"))
                mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
            else if (value.equalsIgnoreCase("invert"))
                mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;
        }
        navigation_audio_stream = getInt("android", "navigation_audio_stream", navigation_audio_stream);
        dragprocesstime = getInt("android", "dragprocesstime", dragprocesstime);
        upside_down_bug = getBool("android", "upside_down_bug", upside_down_bug);
        // You can set this 1 to limit orientationchanges to 4 way
        // Defaults to on when device.type is Moz
        fourway_orientable_device = getBool("android", "fourway_orientable_device", getString("device", "type", "").equalsIgnoreCase("moz"));
        orientationchange_timeout = getInt("android", "orientationchange_timeout", orientationchange_timeout);
        fullscreen = getBool("android", "fullscreen", fullscreen);
        update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", update_denied_timeout_foreground);
        getdeviceid_gemini = getBool("android", "getdeviceid_gemini", getdeviceid_gemini);
        check_for_dead_links = getBool("android", "check_for_dead_links", check_for_dead_links);
        create_sdcard_dir = getBool("android", "create_sdcard_dir", create_sdcard_dir);
        check_folders_after_rebuild = getBool("android", "check_folders_after_rebuild", check_folders_after_rebuild);
        play_main_exp_version = getInt("android", "play_main_exp_version", play_main_exp_version);
        play_patch_exp_version = getInt("android", "play_patch_exp_version", play_patch_exp_version);

        // The service runs in foreground only when show_background_notification > 1
        start_service_foreground = 1 < getInt("android", "show_background_notification", 0);

        dataFolderName = getString("folders", "data_folder_name", dataFolderName);
        // These folder keys overwrite the paths computed at class load. reload calls UpdateCache
        // before detectRootPaths, so the configured paths are the ones checked first.
        sdcardRoot = getString("folders", "sdcardpath", sdcardRoot);
        sdcardDir = getString("folders", "linked_root", sdcardDir);

        ux_plugin_folder = getString("folders", "ux_folder", ux_plugin_folder); 
        content_folder = getString("folders", "content", content_folder);

        // Optional directory to create. A path that exists but is not a directory is only logged,
        // and a failed mkdirs is not reported.
        String m = getString("folders", "mkdirs", "");
        if (m.length() > 0) {
        	File d = new File(m);
        	if (!d.isDirectory()) {
        		if (d.exists()) {
        			Application.D2(logname, "non-directory:mkdirs=" + m); 
        		} else {
	        		if (d.mkdirs()) {
	        			Application.D3(logname, "Directory created: " + m); 
	        		}
        		}
        	}
        }
    }

    /**
     * Looks up "config/devices/<dev>.ini" in the zip; for example, dev "foo" gives
     * "config/devices/foo.ini". An empty dev returns null without a lookup, and so does a missing
     * entry.
     */
    private static ZipEntry checkDeviceIni(ZipFile configZipFile, String dev) {
        ZipEntry entry = null;
        Application.D3(logname, "trying to use device config by " + dev + ".ini");
        if (dev.length() > 0) {
            entry = configZipFile.getEntry("config/devices/" + dev + ".ini");
            if (entry != null)
                Application.D3(logname, "using device config by : " + dev);
        }
        return entry;
    }

    /**
     * Searches only when sdcardRoot or sdcardDir is null or is not an existing directory. It tries
     * dataFolderName first, then a fixed fallback folder name, and sets both paths to null if
     * neither is found. An exception is logged, and the paths are left as they were at that point.
     */
    private static void detectRootPaths() {
        try {
            if ( ( sdcardRoot == null || !StreamUtility.isDirectory(sdcardRoot) ) ||
            		( sdcardDir == null || !StreamUtility.isDirectory(sdcardDir) ))
            {
                Application.D4(logname, "detectRootPaths: searching better than: sdcardRoot= " + sdcardRoot + " sdcardDir= " + sdcardDir);
                // Whitespace-separated list of candidate base directories; there is no list unless
                // folders.linked_root_list is set.
                String s = getString("folders", "linked_root_list", def_linked_root_list);
                if (! detectRootPathsProcedure(s, dataFolderName) && !detectRootPathsProcedure(s, "iGO_Avic")) {
                	Application.D2(logname, "detectRootPaths: Content dir not found");
                	sdcardDir = null;
                	sdcardRoot = null;
                }
            } else
            	Application.D3(logname, "detectRootPaths: first guess matches");
        } catch (Exception e) {
            Application.D1(logname, "detectRootPaths", e);
        } finally {
        	Application.D3(logname, "sdcardRoot= " + sdcardRoot + " sdcardDir= " + sdcardDir);
        }
    }

    private static boolean detectRootPathsProcedure(String s, String foldername) {
    	// The base here is sdcardDir itself. For example, "/mnt/a/" with folder "pkg" probes
    	// "/mnt/a//pkg", which File resolves to /mnt/a/pkg.
    	if (sdcardDir != null && try_sdcardDir(sdcardDir, foldername)) {
			Application.D3(logname, "detectRootPaths: found specified dir");
		} else if (s != null && try_sdcard_dirlist(s.split("\\s+"), foldername)) {
			Application.D3(logname, "detectRootPaths: found on linked_root_list");
		} else if (try_sdcard_dirlist(getMountedDirs(".*/sd.*", null, false), foldername)) {
			Application.D3(logname, "detectRootPaths: found mounted /sd*");
	    } else if (try_sdcard_dirlist(getMountedDirs(null, null, false), foldername)) {
			Application.D3(logname, "detectRootPaths: found in /proc/mounts");
		} else {
			return false;
		}
    	return true;
	}

	/**
	 * Scans egl.cfg for lines made of three fields: display, implementation and name. It keeps the
	 * lines with display 0 and implementation 1, since egl_implementation_hardware is true, and
	 * returns the first existing file built from egl_variants. With no usable line it returns
	 * "libEGL.so", and if egl.cfg cannot be read it returns egl_cfg_missing_fallback.
	 */
	public static String find_libEGL() {
		String ret;
		try {
			// Comment lines and blank lines fail this pattern and are only logged. For example, "0
			// 1 foo" gives display 0, implementation 1 and lib "foo".
			Pattern p = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");
			for (String line : StreamUtility.readFile(egl_cfg).split("(?s)\\n")) {
				Matcher m = p.matcher(line);
				if (m.matches()) {
					int display  = Integer.parseInt(m.group(1));
					int implementation  = Integer.parseInt(m.group(2));
					String lib  = m.group(3);
					if ((display == egl_display_index) &&
							(egl_implementation_hardware ?
								(implementation == 1) :
								(implementation == 0))) {
						// For lib "foo", the first path tried is /system/lib/egl/libGLES_foo.so,
						// then libEGL_foo.so, and so on.
						for (String v : egl_variants) {
							File f = new File(String.format(v, lib));
							ret = f.getAbsolutePath();
							if (f.exists()) {
								Application.D5(logname, "find_libEGL: using line:        " + line);
								Application.D4(logname, "find_libEGL: using lib: " + ret);
								return ret;
							} else {
								Application.D5(logname, "find_libEGL: not found: " + ret);
							}
						}
					} else {
						Application.D5(logname, "find_libEGL: non-matching line: " + line);
					}
				} else {
					Application.D5(logname, "find_libEGL: comment line:     " + line);
				}
			}
			// Reached when no line produced an existing file.
			ret = "libEGL.so";
		} catch (IOException e) {
			Application.D2(logname, "find_libEGL:egl.cfg not found", e);
			ret = egl_cfg_missing_fallback;
		}
		Application.D2(logname, "find_libEGL: better then nothing: " + ret);
		return ret;
	}

	/**
	 * Writes an 8-byte file. The first four bytes are the low 32 bits of the source length, low
	 * byte first; they are followed by CR, 0, LF, 0. It returns false if the source is missing, if
	 * the target is a directory, read-only or cannot be deleted, or if writing fails. The
	 * do/while(false) lets every failure break out to the single return.
	 */
	private static boolean generateChecksum(File src, File cks) {
        boolean ret = false;
        do {
            long size;

            //
            // Check if source file is valid
            //
            if (src.exists()) {
                size = src.length();
            } else {
                break;
            }

            //
            // Delete old if need
            //
            if (cks.exists()) {
                if(cks.canWrite()) {
                    if (cks.isDirectory()) {
                        Application.D2(logname, "cks is directory");
                        break;
                    }

                    if (false == cks.delete()) {
                        Application.D2(logname, "cks can not be deleted");
                        break;
                    }
                } else {
                    Application.D2(logname, "cks is read only");
                    break;
                }
            }

            //
            // Generate!
            //
            try {
                FileOutputStream stream = new FileOutputStream(cks);
                //src size
                byte[] bytes = new byte[4];
                // For example, a size of 0x01020304 is written as bytes 04 03 02 01. Lengths of 4
                // GiB or more keep only their low 32 bits.
                bytes[0] = (byte) size; // Lowest byte 
                bytes[1] = (byte) (size >>> 8); 
                bytes[2] = (byte) (size >>> 16); 
                bytes[3] = (byte) (size >>> 24); // Highest byte 

                stream.write(bytes);

                //crlf
                bytes = new byte[4];
                bytes[0] = (byte) '\r'; // Lowest byte 
                bytes[1] = (byte) 0; 
                bytes[2] = (byte) '\n'; 
                bytes[3] = (byte) 0; // Highest byte 
                stream.write(bytes);

                stream.close();

                ret = true;
            } catch (Exception e) {
                Application.D2(logname, "cks can not be written");
                break;
            }
        } while (false);
        return ret;
	}

    /**
     * Returns a reader over config/devices/!aliases.ini from config.zip, or null on any failure.
     * With fromAssets, the "config_zip" resource is first extracted to serverFolder; otherwise the
     * zip under sdcardDir is used. Nothing is thrown: failures break out of the do/while(false) or
     * are logged.
     */
    private static BufferedReader getAliasesIni(boolean fromAssets) {
        BufferedReader aliasr = null;
        String configZip = (fromAssets ? serverFolder : sdcardDir) + "config.zip";
        do {
            if (fromAssets) {
                try {
                    StreamUtility.unsplitAsset(Application.anApplication.getResources(), "config_zip", configZip);
                } catch (IOException ex) {
                    break;
                }
            }

            File deviceInfoFile = new File(configZip);
            if (!deviceInfoFile.exists()) {
                break;
            }
    
            ZipFile configZipFile;
            try {
                configZipFile = new ZipFile(configZip);
            } catch (Exception ex) {
                Application.D1(logname, "failed to load config.zip: ", ex);
                break;
            }
            ZipEntry aliases = null;
            InputStream in = null;
            Exception exception = null;
            try {
                if ((aliases = configZipFile.getEntry("config/devices/" + aliases_ini)) != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    in = configZipFile.getInputStream(aliases);
                    BufferedInputStream bin = new BufferedInputStream(in);
                    // The encoding is detected on the buffered stream before the copy loop below
                    // reads it, and it is then used to decode the copied bytes.
                    String enc = EncodingDetector.detect(bin);
                    Application.D3(logname, "getAliasesIni(): " + aliases_ini + " detected encoding:" + enc);
                    int n;
                    while ((n = bin.read(buf)) != -1)
                        out.write(buf, 0, n);
                    byte[] ab = out.toByteArray();
                    // The entry is copied into memory so that the reader stays usable after the
                    // finally block closes the zip.
                    aliasr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ab), enc));
                } else {
                    Application.D3(logname, "getAliasesIni(): " + aliases_ini + " not found");
                }
            } catch (Exception ex) {
                exception = new IOException(ex.getLocalizedMessage());
            } finally {
                try {
                    if (in != null) in.close();
                    configZipFile.close();
                } catch(IOException e) {
                    // a close failure is ignored once the reader is ready
                    if (exception == null && aliasr == null)
                        exception = e;
                }
            }
            if (exception != null) {
                Application.D1(logname, "getAliasesIni(): ", exception);
            }
        } while (false);
        return aliasr;
    }

    /**
     * All the get* accessors delegate to mLayeredConfig and return def when no layer has the key.
     * They need at least one parsed key first, or they throw NullPointerException.
     */
    public static boolean getBool(String section, String key, boolean def) {
        return mLayeredConfig.getBool(section, key, def);
    }

    /**
     * Chooses the device .ini from config.zip in this order. First device.type (default
     * Build.DEVICE); then the aliases entry for the lowercase Build.DEVICE. Next, if
     * device.devtype_fallback_to_model is set, device.type (default Build.MODEL) and then the
     * aliases entry for the model. Last comes default_android. The chosen entry is returned as an
     * in-memory reader, and null means none was found or reading failed.
     */
    private static BufferedReader getDeviceConfig(boolean fromAssets) {
        BufferedReader devr = null;
        do {
            String configZip = (fromAssets ? serverFolder : sdcardDir) + "config.zip";
            if (fromAssets) {
                try {
                    StreamUtility.unsplitAsset(Application.anApplication.getResources(), "config_zip", configZip);
                } catch (IOException ex) {
                    break;
                }
            }

            File deviceInfoFile = new File(configZip);
            if (!deviceInfoFile.exists()) {
                break;
            }

            ZipFile configZipFile;
            try {
                configZipFile = new ZipFile(configZip);
            } catch (Exception ex) {
                Application.D1(logname, "failed to load config.zip: ", ex);
                break;
            }
            ZipEntry devicein = null;
            InputStream in = null;
            Exception exception = null;
            try {
            	// Setting device.type overrides both Build.DEVICE here and Build.MODEL in the
            	// fallback below.
            	if ((devicein = checkDeviceIni(configZipFile, getString("device", "type", android.os.Build.DEVICE))) == null) {
                    // As a side effect, the aliases are added to the layered config. For example,
                    // Build.DEVICE "abc" with aliases line "abc = xyz" leads to
                    // config/devices/xyz.ini.
                    loadAliasesIni(fromAssets);
                    String device = getString("aliases", android.os.Build.DEVICE.toLowerCase(), "");
                    Application.D3(logname, "aliases loaded, Build.DEVICE:" + android.os.Build.DEVICE + " device:" + device);
                    if (device.length() > 0) {
                    	devicein = checkDeviceIni(configZipFile, device);
                    }
                }
            	if (devicein == null) {
            		if (getBool("device", "devtype_fallback_to_model", false)) {
                        // Because device.type was already tried above, a set device.type makes
                        // this repeat the same lookup instead of trying the model.
                        devicein = checkDeviceIni(configZipFile, getString("device", "type", android.os.Build.MODEL));
                        Application.D3(logname, "devtype_fallback_to_model enabled, Build.MODEL:" + android.os.Build.MODEL);
                        if (devicein == null) {
                            String device = getString("aliases", android.os.Build.MODEL.toLowerCase(), "");
                            if (device.length() > 0) {
                            	devicein = checkDeviceIni(configZipFile, device);
                            }
                        }
            		}
            	}
                if (devicein == null) {
                	devicein = checkDeviceIni(configZipFile, "default_android");
                }
                if (devicein != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    in = configZipFile.getInputStream(devicein);
                    BufferedInputStream bin = new BufferedInputStream(in);
                    String enc = EncodingDetector.detect(bin);
                    Application.D3(logname, "getDeviceConfig(): device ini detected encoding:" + enc);
                    int n;
                    while ((n = bin.read(buf)) != -1)
                        out.write(buf, 0, n);
                    byte[] ab = out.toByteArray();
                    devr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ab), enc));
                } else {
                	Application.D3(logname, "getDeviceConfig(): device config not found");
                }
            } catch (Exception ex) {
                exception = new IOException(ex.getLocalizedMessage());
            } finally {
                try {
                    if (in != null) in.close();
                    configZipFile.close();
                } catch(IOException e) {
                    // a close failure is ignored once the reader is ready
                    if (exception == null && devr == null)
                        exception = e;
                }
            }
            if (exception != null) {
                Application.D1(logname, "getDeviceConfig(): ", exception);
            }
        } while (false);
        return devr;
    }

    public static double getDouble(String section, String key, double def) {
        return mLayeredConfig.getDouble(section, key, def);
    }

    public static int getInt(String section, String key, int def) {
        return mLayeredConfig.getInt(section, key, def);
    }

    public static long getLong(String section, String key, long def) {
        return mLayeredConfig.getLong(section, key, def);
    }

    /**
     * Reads /proc/mounts and takes the second whitespace field of each line, the mount point. It
     * keeps those that match regex s (null keeps all) and are existing directories. foldername is
     * appended if given, and the directory is created if create is set. Unreadable /proc/mounts
     * yields an empty array.
     */
    private static String[] getMountedDirs(String s, String foldername, boolean create) {
		ArrayList<String> dirs = new ArrayList<String>();
		try {
			for (String line : StreamUtility.readFile("/proc/mounts").split("(?s)\\n")) {
				String[] ss = line.split("\\s+");
				if (ss.length > 1 && (s == null || ss[1].matches(s))) {
					File d = new File(ss[1]);
					if (d.isDirectory()) {
					    ss[1].replaceFirst("/*$", "/");
					    if (foldername != null) {
					        d = new File(d, foldername);
					    }
					    dirs.add(d.getAbsolutePath());
					    if (create && d.mkdirs()) {
						    Application.D3(logname, "detectRootPaths: created " + sdcardDir);
						}
					}
				}
			}
		} catch (IOException e) {
			Application.D2(logname, "detectRootPaths:", e);
		}
		return dirs.toArray(new String[dirs.size()]);
	}

	public static String getString(String section, String key, String def) {
        return mLayeredConfig.getString(section, key, def);
    }

    /**
     * Adds the aliases to layer 1090, the same layer as device.ini, under a source label made of
     * the apk or external zip path joined with "#". A missing aliases file simply adds nothing.
     */
    private static void loadAliasesIni(boolean fromAssets) {
        BufferedReader aliasr = null;
        try {
            aliasr = getAliasesIni(fromAssets);
            if (aliasr != null) {
                loadConfig((fromAssets ? "iGO.apk#" : Config.sdcardDir + "config.zip" + "#") + aliases_ini, aliasr, 1090);
            }
        } catch (IOException e) {
        } finally {
            if (aliasr != null)
                try {
                    aliasr.close();
                } catch (IOException e) {
                    Application.D1(logname, "", e);
                }
        }
    }

    /**
     * Throws IOException when the file does not exist. In reload, that ends the remaining loads in
     * its try block, and the exception is swallowed there.
     */
    private static void loadConfig(String fileName, int layer) throws IOException {
        File f = new File(fileName);
        if (! f.exists())
            throw new IOException("Missing " + fileName);
        BufferedReader stream = null;
        try {
            stream = new BufferedReader(new FileReader(f), 10000);
            loadConfig(fileName, stream, layer);
        } finally {
            if (stream != null) 
            	stream.close();
        }
    }

    /**
     * Parses INI text into the given layer. Lines are trimmed; blank lines and ";" comments are
     * skipped. "[Name]" sets the current section, trimmed and lowercased. Keys are lowercased and
     * values keep their case. For example, under "[Android]" the line `Logcat_Level = "5"` adds
     * section "android", key "logcat_level", value "5". Keys before any header go to section "".
     */
    private static void loadConfig(String source, BufferedReader stream, int layer) throws IOException {
        
        String section = "";
        String line;
        int line_number = 0;
        while ((line = stream.readLine()) != null) {
            line = line.trim();
            ++line_number;
            if (line.matches("^\\s*$"))
               continue;
            if (line.matches("^\\s*;.*"))
                continue;
            if (line.matches("^\\[.*")) {
                section = line.replaceFirst(".*\\[\\s*(.*?)\\s*\\].*", "$1").toLowerCase();
                continue;
            }
            // The value may be wrapped in quotes but cannot contain a quote character inside. A
            // line like a = "x"y" fails this match and is logged as bad.
            if (line.matches("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*")) {
                String key = line.replaceFirst("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$1").toLowerCase();
                String value = line.replaceFirst("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$3");
                if(mLayeredConfig == null)
                    mLayeredConfig = new LayeredConfig();
                mLayeredConfig.add(layer, section, key, value, source);
                continue;
            }
            Application.D2(logname, "bad line:" + sysTxtName + ":" + line_number + ":" + line);
        }
    }

    private static final String sysTxtName = "sys.txt";

    /**
     * Synchronized, so concurrent reloads run one at a time. reason only changes the log text and
     * whether the init-only steps run. Bundled sys.txt (layer 10) and the internal device.ini
     * (layer 1090) load only at RELOAD_AT_INIT. The other steps — UpdateCache, detectRootPaths,
     * the external sys.txt files and the final UpdateCache — run on every call.
     */
    public static synchronized void reload( int reason )
    {
        switch (reason) {
        case RELOAD_AT_INIT:
            Application.D3(logname, "reloading configs AT_INIT");
            break;
        case RELOAD_AT_REINIT:
            Application.D3(logname, "reloading configs AT_REINIT");
            break;
        case RELOAD_AT_BOOT_RECEIVE:
            Application.D3(logname, "reloading configs AT_BOOT_RECEIVE");
            break;
        case RELOAD_BEFORE_SD_READY:
            Application.D3(logname, "reloading configs BEFORE_SD_READY");
            break;
        case RELOAD_ON_MEDIA_CHANGE:
            Application.D3(logname, "reloading configs ON_MEDIA_CHANGE");
            break;
        case RELOAD_AFTER_REBUILD_DATA:
            Application.D3(logname, "reloading configs AFTER_REBUILD_DATA");
            break;
        case RELOAD_BEFORE_MEDIA_SCANNING:
            Application.D3(logname, "reloading configs BEFORE_MEDIA_SCANNING");
            break;
        case RELOAD_AFTER_MEDIA_SCANNING:
            Application.D3(logname, "reloading configs AFTER_MEDIA_SCANNING");
            break;
        default:
            Application.D3(logname, "reloading configs DON'T KNOW WHY");
            break;
        }
        final String sysTxt = sysTxtName;
        BufferedReader streamSysTxt = null;
        BufferedReader inputDevice = null;
        try
        {
            // Load sys.txt from the app resources, only at init
            if (reason == RELOAD_AT_INIT) {
                streamSysTxt = new BufferedReader(new InputStreamReader(Application
                        .anApplication.getResources().openRawResource(R.raw.sys)), 10000);
                loadConfig("iGO.apk#" + sysTxt, streamSysTxt, 10);
                // Load device.ini from the internal config zip.
                inputDevice = getDeviceConfig(true);
                if (inputDevice != null) {
                    loadConfig("iGO.apk#device.ini", inputDevice, 1090);
                }
            }

            // Needed before the sdcardDir creation and detectRootPaths, so that folders.* keys
            // from the bundled sources decide which paths are used.
            UpdateCache();

            /* Create the sdcardDir because getMountedDirs won't do this for us
             * (it creates only subdirectories)
             */
            if (reason == RELOAD_AT_INIT && create_sdcard_dir) {
                if (sdcardDir != null) {
                    File sdcard = new File(sdcardDir);
                    if (!sdcard.exists()) {
                        Application.D3(logname, "creating sdcardDir: " + sdcardDir);
                        if (!sdcard.mkdirs())
                            Application.D3(logname, "failed to create sdcardDir: " + sdcardDir);
                    }
                }
            }
            
            detectRootPaths();

            // With sd_config_allowed false, this branch does not run; otherwise it would apply
            // only when no internal device.ini was found.
            if (sd_config_allowed && inputDevice == null) {
                // Load device.ini from the external config zip
                inputDevice = getDeviceConfig(false);
                if (inputDevice != null) {
                    loadConfig(sdcardDir + "config.zip" + "#device.ini", inputDevice, 1090);
                }
            }

            // Load sys.txt from the external dir
            if (Application.sentinelMatch(Application.anApplication.getResources())) {
                loadConfig(serverFolder + sysTxt, 10);
            }
            if (load_systxt_from_sd) {
                // With load_systxt_from_sd false, this load is skipped.
                loadConfig(sdcardDir + sysTxt, 10);
            }

        }   
        catch (IOException e)
        {
            // missing or unreadable config files are skipped
        }
        finally
        {
            if(streamSysTxt != null)
            {
                try
                {
                    streamSysTxt.close();
                }
                catch (IOException e)
                {
                    Application.D1(logname, "", e);
                }
            }

            if(inputDevice != null)
            {
                try
                {
                    inputDevice.close();
                }
                catch (IOException e)
                {
                    Application.D1(logname, "", e);
                }
            }
        }
        // Outside the try block, so layers added before a failed load still reach the static
        // fields.
        UpdateCache();
    }

    /**
     * Relative paths are prefixed with serverStartDir, which has a trailing slash; e.g.
     * "content/x" becomes serverFolder plus "content/x". Absolute paths are returned unchanged,
     * and a null path throws.
     */
    public static String translatePath( String path )
    {
        if (!path.startsWith("/"))
            return serverStartDir + path;
        else
            return path;
    }

    /**
     * Probes s/foldername; if that is missing, it checks each subdirectory of s for foldername and
     * stops at the first directory found. On success sdcardRoot becomes the found folder's parent
     * and sdcardDir the folder, both ending in "/". For example, s "/mnt/a" and "pkg" found at
     * /mnt/a/ext/pkg give "/mnt/a/ext/" and "/mnt/a/ext/pkg/".
     */
    private static boolean try_sdcardDir(String s, String foldername) {
		Application.D3(logname, "trying " + s + "/" + foldername);
		File d = new File(s + "/" + foldername);
		if(!d.exists()) {
			File[] fn = d.getParentFile().listFiles();
			if (fn != null) {
				for (File f : fn) {
                    Application.D3(logname, "trying " + f + "/" + foldername);
					if (f.isDirectory()) {
						d = new File(f, foldername);
						if (d.exists()) {
							if (d.isDirectory())
								break;
						}
					}
				}
			}
		}
		boolean ret;
		if (d.exists()) {
			sdcardRoot = d.getParentFile().getAbsolutePath() + "/";
			sdcardDir = d.getAbsolutePath() + "/";
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Stops at the first entry that try_sdcardDir accepts, leaving the paths it set. An empty list
	 * returns false.
	 */
	private static boolean try_sdcard_dirlist(String[] dirlist, String foldername) {
		boolean ret = false;
		for (String s : dirlist) {
			if (try_sdcardDir(s, foldername)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * True only when GPS, network and NMEA location are all off and both default coordinates are
	 * set.
	 */
	public static boolean useDefaultLocation() {
		return !location_gps && !location_net && !location_nmea
				&& !Double.isNaN(default_latitude)
				&& !Double.isNaN(default_longitude);
	}

	public static final int getGpsMinTime = 999;
	public static final boolean googleaddressdecoder = false;
	public static final boolean ignore_spoofed_keys = true;
	/**
	 * The default 2 equals ANDROID_MUTING_DEVICE_AUDIOFOCUS.
	 */
	public static final int def_android_muting_device = 2;
	public static final int ANDROID_MUTING_DEVICE_EMPTY = 0;
	public static final int ANDROID_MUTING_DEVICE_ANDROID = 1;
	public static final int ANDROID_MUTING_DEVICE_AUDIOFOCUS = 2;
	public static final int gps_time_treshold = 1471228928;
}
