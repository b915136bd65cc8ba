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

        So_tag = "";

        try {
        String[] lines = config_text.split("\n");
        for (int i = 0; i < lines.length; ++i)
        {
            String tmp = lines[i].trim();
            if (tmp.startsWith("#") || tmp.equals(""))
            {
                continue;
            }
            if (tmp.startsWith("[version]share_assets/android:flist="))
            {
                filelist_version = (tmp.split("="))[1];
            }
            else if (tmp.startsWith(so_key))
            {
                So_tag = (tmp.split(":"))[1];
            }
            else if (!So_tag.equals(""))
            {
                String request_str = String.format("[version]so_%s:", So_tag);
                if (tmp.startsWith(request_str))
                {
                    So_ver = Long.parseLong((tmp.split(":"))[1]);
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
