/*
 * Reads line-based config text for one area id, picking out the file list version, that area's so
 * tag and the numeric version for that tag. Init succeeds only when all three are found.
 */
package com.beldelin.soupdate;

import android.util.Log;

import com.beldelin.help.LogHelper;

public class ResConfigInfo {
    public String filelist_version = "";
    public String So_tag = "";
    public long So_ver = 0;

    public boolean Init(String area_id, String config_text)
    {
        if (config_text.equals(""))
            return false;
        String so_key = area_id + "-so:";

        // Only So_tag is reset; filelist_version and So_ver keep values from an earlier Init
        // unless a line replaces them.
        So_tag = "";

        try {
        String[] lines = config_text.split("\n");
        for (int i = 0; i < lines.length; ++i)
        {
            String line = lines[i].trim();
            if (line.startsWith("#") || line.equals(""))
            {
                continue;
            }
            if (line.startsWith("[version]share_assets/android:flist="))
            {
                filelist_version = (line.split("="))[1];
            }
            else if (line.startsWith(so_key))
            {
                // With area_id "7", the line "7-so:abc" sets So_tag to "abc"; a line with nothing
                // after the colon throws, and Init returns false.
                So_tag = (line.split(":"))[1];
            }
            else if (!So_tag.equals(""))
            {
                String so_ver_key = String.format("[version]so_%s:", So_tag);
                if (line.startsWith(so_ver_key))
                {
                    So_ver = Long.parseLong((line.split(":"))[1]);
                }
            }
        }
        } catch (RuntimeException e) {
            Log.e(LogHelper.LogTag, "config.txt won't parse: " + e);
            return false;
        }
        if (filelist_version.equals("") || So_tag.equals("") || So_ver == 0)
        {
            Log.e(LogHelper.LogTag,String.format( " filelist_version:%s So_tag:%s So_ver:%d",filelist_version,So_tag,So_ver));
            return false;
        }
        Log.i(LogHelper.LogTag,String.format( " filelist_version:%s So_tag:%s So_ver:%d",filelist_version,So_tag,So_ver));
        return true;
    }

}
