/*
 * Finds the mounted SD cards and their CIDs. getMounts reads /proc/mounts into one string-keyed
 * record per mount, and guessIsSD scores each record from its path, device and file system type.
 * getSDList then merges in the block-device records from SDCard.getCids, adds the two scores,
 * marks is_sd and orders the list with the highest score first. getCIDs walks that ordered list
 * and keeps the upper-cased CIDs of vfat and ext mounts.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/*
 * Contains getSDList, which returns properties of known
 * SD cards (CID, type, SD score) that are picked
 * out from /proc/mounts and the block device entries in /sys
 */
public class Mount
{
        private static final String logname = "Mount";

// --------------------------------------------------------------------------------
    public static Set<String> getCIDs ( boolean allCIDs )
    {
        // A TreeSet keeps the CIDs sorted and drops duplicates.
        Set<String> result = new TreeSet<String>();
        Kartonok sdlist;
        try {
            sdlist = getSDList();
        }
        catch ( IOException e ) {
            DebugLogger.D1( "Mount","getSDId():",e );
            // Null means the list could not be read, which is different from an empty set meaning
            // no CID was found.
            return null;
        }
        for ( Karton k : sdlist ) {
            String fstype = k.get( "mount_fstype" );
            // CID-only records appended by mergeMountAndCid have no mount_fstype and are skipped
            // here. Type matching uses the whole string, so ext4 passes and exfat does not.
            if ( fstype == null ) continue;

            // only vfat and ext file systems are allowed
            if ( ! ( fstype.matches( "vfat" ) || fstype.matches( "ext." ) ) ) continue;
            String is_sd = k.get( "is_sd" );
            String mount = k.get( "mount_dir" );
            String cid = k.get( "cid_value" );
            if ( cid != null  &&  ! cid.equals( "" )  &&  mount != null  &&  is_sd != null ) {
                cid = cid.toUpperCase();
                result.add( cid );
                DebugLogger.D3("Mount","found CID (is_sd=" + is_sd + ") on " + mount + " CID=" + cid );
                // With allCIDs false, only the first qualifying CID is returned, which is the one
                // from the highest-scored entry.
                if ( allCIDs == false ) break;
            }
        }
        return result;
    }

// --------------------------------------------------------------------------------
    protected static String[] getMajMin( String blockDevice) {
        // These placeholders are kept when the native lookup reports the numbers as not valid.
        String majmin[] = { "n/a", "n/a" };
        NNG.MajMinNumbers numbers = NNG.GetBlockDeviceMajMin( blockDevice );
        if(numbers.valid) {
            majmin[0] = Integer.toString( numbers.major );
            majmin[1] = Integer.toString( numbers.minor );
        }

        return majmin;
    }

// --------------------------------------------------------------------------------
    public static Kartonok getMounts() throws IOException {

        Kartonok ksds = new Kartonok();

        // Each /proc/mounts line is split on whitespace into device, mount point, file system type
        // and options. Any extra fields are ignored.
        String[] lines = StreamUtility.readFile( "/proc/mounts" ).split( "(?s)\\n" );
        for ( String line : lines  ) {
            String[] words = line.split( "\\s+" );
            Karton k = new Karton();
            // A line with fewer than four fields, such as a blank one, is logged and left out of
            // the result.
            if ( words.length < 4 ) {
                DebugLogger.D2("Mount","getMounts: unrecognised mount entry: " + line );
            }
            else {
                k.put( "mount_dev", words[0] );
                k.put( "mount_dir", words[1] );
                k.put( "mount_fstype", words[2] );
                k.put( "mount_opt", words[3] );
                String majmin[] = getMajMin( words[0] );
                k.put( "mount_major", majmin[0]);
                k.put( "mount_minor", majmin[1]);
                ksds.add( k );
                DebugLogger.D5("Mount"," " + majmin[0] + ":" + majmin[1] +  " " + line );
            } // if
        } // for

        return ksds;

    } // getMounts()

// --------------------------------------------------------------------------------
    public static Kartonok getSDList()  throws IOException {

        // get mounts
        // guess is_sd
        // get cids
        // merge cids with mounts
        // sort result

        Kartonok sds = getMounts();
        // Stores mount_sdscore on each mount before merging, so the totals below can read it.
        for ( Karton m : sds ) guessIsSD( m );
        Kartonok cids = SDCard.getCids();

        Kartonok sdList = mergeMountAndCid( sds, cids );
        // make a total score - negative totals mark non-sds
        for ( Karton m : sdList ) {
            int estMount = 0;
            // Total = mount_sdscore + cid_sdscore, with a missing score counted as 0. Example:
            // /mnt/sdcard scores 2, plus 10 from a CID file, gives 12, stored as
            // "00000000000000000012".
            estMount += Integer.parseInt( nvl(m.get("mount_sdscore"), "0" ) );
            estMount += Integer.parseInt( nvl(m.get("cid_sdscore"), "0" ) );
            // Zero-padding to 20 characters gives non-negative totals equal length, so their
            // string order matches their numeric order.
            m.put( "sdscore", String.format( "%020d", estMount ) );
            // A positive CID score marks the entry as an SD card whatever its mount score.
            // Otherwise a negative total gives "not", and zero or more gives "yes". Example: proc
            // on /proc scores -10 and has no CID, so it is marked "not".
            if (Integer.parseInt( nvl(m.get("cid_sdscore"), "0" )) > 0) {
                m.put( "is_sd", "yes" );
            } else {
                if ( estMount < 0 ) {
                    m.put( "is_sd", "not" );
                } else {
                    m.put( "is_sd", "yes" );
                }
            }

        }

        // Sorting by sdscore and then reversing puts the highest totals first, which getCIDs
        // relies on when it stops at the first CID.
        sdList.sort( "sdscore" );
        sdList.reverse();
        return sdList;
    } // getSDList()

// -------------------------------------------------------------------------------
    public static boolean guessIsSD ( Karton mnt )
    {
        // A missing mount_dir counts as internal and a missing mount_fstype as a pseudo file
        // system, so a record with neither scores -20.
        boolean estSDByName = false;
        boolean estInternalByName = true;
        boolean estIsDevice = false;
        boolean estPseudoFileSystem = true;

        String s = mnt.get( "mount_dir" );
        if ( s != null ) {
            // matches() tests the whole string, so the pattern needs a "/" directly before "sd" or
            // "xtern". Example: "/mnt/sdcard" matches.
            estSDByName = s.matches( ".*/(sd|xtern).*" );
            // Any directory containing "ntern" scores -10, for example "/mnt/internal".
            estInternalByName = s.matches( "(.*ntern.*)|/cache|/data|/system" );
        }

        s = mnt.get( "mount_dev" );
        if ( s != null ) {
            estIsDevice = s.matches( "/dev/.*" );
        }

        s = mnt.get( "mount_fstype" );
        if ( s != null ) { estPseudoFileSystem = s.matches( "(root|tmp|dev|proc|sys|cgroup).*" ); }

        // Example: /dev/block/vold/179:1 on /mnt/sdcard as vfat scores 1 + 0 + 1 + 0 = 2, so
        // guessIsSD returns true.
        int estScoreMnt = (estSDByName    ?  1 : 0)
                            + (estInternalByName ? -10 : 0)
                            + (estIsDevice    ?  1 : 0)
                            + (estPseudoFileSystem ? -10 : 0)
        ;
        mnt.put( "mount_sdscore", Integer.toString( estScoreMnt ) );
        return estScoreMnt > 0;
    } // guessIsSD( Karton )

// ----------------------------------------------------------------------------
    private static boolean isBetterCIDMatch ( String majmin, String currentBestCid, String nextCid )
    {
        // pick the highest minor less than majmin
        boolean result = true;
        // Returns true when the current best equals the mount's minor and the next minor is below
        // it, or when the next minor lies strictly between the current best and the mount minor.
        // Example: mount minor 5, current 5 and next 3 give true; then current 3 and next 4 give
        // true, and next 1 gives false.
        try {
            int minorInt = Integer.parseInt( majmin );
            int cidInt = Integer.parseInt( nextCid );
            int currentBestInt = Integer.parseInt( currentBestCid );
            if ( ! ( currentBestInt == minorInt   && cidInt < minorInt
                    ||   currentBestInt < cidInt   &&   cidInt < minorInt ) ) {
                result = false;
            }
        } catch ( NumberFormatException e ) {
            DebugLogger.D2("Mount","Invalid minor number among these: mount_minor=" + majmin + " prev_cid_minor=" + currentBestCid + " cid_minor=" + nextCid);
            result = false;
        }
        return result;
    }
// -------------------------------------------------------------------------------
    private static Kartonok mergeMountAndCid (  Kartonok mounts, Kartonok cids )
    {
        Kartonok result = (Kartonok) mounts.clone();
        Kartonok cids_ = (Kartonok) cids.clone();

        // Pass 1 matches on major:minor, either equal or as the end of the device path. Pass 2
        // matches the device path ending in "/" plus the block name, for example
        // /dev/block/mmcblk1 and mmcblk1.
        for ( int keyNumber = 1; keyNumber <= 3; keyNumber++ ) {
            // Indexes into mounts also address result, because result is a clone with the same
            // order.
            for (int i = mounts.size() - 1; i >= 0; i--) {
                for (Karton cid_ : cids_) {
                    // simple loop; a binary tree could be used for speed instead
                    Karton m = mounts.get(i);
                    String devfile = m.get("mount_dev");
                    String mndev = "/" + m.get("mount_major") + ":" + m.get("mount_minor");
                    String cdev = "/" + cid_.get("cid_major") + ":" + cid_.get("cid_minor");
                    if (keyNumber == 2) {
                        cdev = "/" + cid_.get("blockdir");
                    } else if (keyNumber == 3) {
                        // Pass 3 keys on the major number alone, for example "/179:".
                        cdev = "/" + cid_.get("cid_major") + ":";
                    }
                    // On a match, every CID field is copied into the mount record, and the search
                    // moves on to the next mount.
                    if (devfile.endsWith(cdev) || mndev.equals(cdev)) {
                        Karton temp = result.get(i);
                        temp.putAll(cid_);
                        break;

                    } else if ( keyNumber == 3  &&  mndev.contains(cdev) &&  cid_.get("cid_value") != null ) {
                        Karton old = result.get(i);
                        if (isBetterCIDMatch( old.get("mount_minor") , old.get("cid_minor"), cid_.get("cid_minor") )) {
                            old.put("cid_name", cid_.get("cid_name"));
                            old.put("cid_type", cid_.get("cid_type"));
                            old.put("cid_value", cid_.get("cid_value"));
                            old.put("cid_path", cid_.get("cid_path"));
                            old.put("cid_minor", cid_.get("cid_minor"));
                        }
                    }
                }
            }
        }
        // Every CID record is appended as well, matched or not, so the result holds mount records
        // followed by block-device records.
        result.addAll(cids_);
        return result;
    } // mergeMountAndCid

    /**
     * Substitutes default_ values if actual is null.
     */
    private static String nvl ( String value, String default_ ) { return value == null ? default_ : value ; }

} // class Mount
