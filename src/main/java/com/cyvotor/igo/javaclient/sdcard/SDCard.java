/*
 * Builds one record for each entry listed in /sys/block and /sys/dev/block. Each record holds the
 * block name and the major:minor numbers read from that entry's dev file. When a device/cid file
 * exists for the device, the record also gets its path, name, type and CID, plus cid_sdscore 10. A
 * device listed in both directories yields two records with different block names.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SDCard
{
    private static final String logname = "SDCard";
        // --------------------------------------------------------------------------------
// Lists the block devices in /sys/block/ and /sys/dev/block/, reads each
// one's major:minor numbers and, where a device/cid file exists, its
// name, type and CID
        public static Kartonok getCids ()
        {
            Kartonok result = new Kartonok();

            // The match-all pattern returns every entry in both directories.
            Pattern everything = Pattern.compile( ".*" );
            String[] blockdev_blocks =StreamUtility.getFileList( "/sys/block/", everything );
            String[] dev_blocks = StreamUtility.getFileList( "/sys/dev/block/", everything );


            List<String> block_list = new ArrayList<String>();
             block_list.addAll( Arrays.asList( blockdev_blocks ) );
             block_list.addAll( Arrays.asList( dev_blocks ) );

            for ( String block : block_list ) {
                String devfilename = "/sys/block/" + block + "/dev";
                // Names from /sys/dev/block, which are major:minor pairs such as 179:0, have no
                // /sys/block entry, so they fall back to their own dev file.
                if ( new File(devfilename).exists() == false ) devfilename = "/sys/dev/block/" + block + "/dev";
                // If the dev file cannot be read, the record reports 0:0.
                String major_number = "0"; String minor_number = "0";
                try {
                    String dev_contents = StreamUtility.readFile( devfilename ).trim();
                    // Example: "179:1" gives major "179" and minor "1". Text without a colon is
                    // kept whole in both fields.
                    major_number = dev_contents.replaceAll( ":.*", "");
                    minor_number = dev_contents.replaceAll( ".*:", "");
                } catch ( IOException e ) {
                    DebugLogger.D2(logname, "device/major:minor" ,e );
                } // catch
                // The CID is looked up by major:minor first, then under /sys/block/<name>/device.
                String pathfilename = "/sys/dev/block/" + major_number + ":" + minor_number + "/device";
                String devicename = pathfilename + "/cid";
                if ( new File(devicename).exists() == false ) {
                    pathfilename = "/sys/block/" + block + "/device";
                    devicename = pathfilename + "/cid";
                }
                Karton entry = new Karton(); // a status entry on how the block has been inspected
                entry.put( "blockdir", block );
                entry.put( "cid_major", major_number );
                entry.put( "cid_minor", minor_number );

                // The name, type and CID reads are independent. A failed read leaves its key
                // absent, but cid_sdscore is still set.
                if ( new File(devicename).exists() ) {
                    String namepath = pathfilename + "/name";
                    String typepath = pathfilename + "/type";

                    entry.put( "cid_path", devicename );
                    try {
                        entry.put( "cid_name", StreamUtility.readFile( namepath ).trim() );
                    } catch ( IOException e ) {
                        DebugLogger.D2(logname, "device/name" ,e );
                    }
                    try {
                        entry.put( "cid_type", StreamUtility.readFile( typepath ).trim() );
                    } catch ( IOException e ) {
                        DebugLogger.D2(logname, "device/type" ,e );
                    }
                    try {
                        entry.put( "cid_value", StreamUtility.readFile( devicename ).trim() );
                    } catch ( IOException e ) {
                        DebugLogger.D2(logname, "device/cid" ,e );
                    }
                    // In Mount.getSDList, any positive cid_sdscore marks the merged entry as an SD
                    // card.
                    entry.put( "cid_sdscore", "10" );

                }
                result.add( entry );
            } // for

            return result;
        }

} // class SDCard
