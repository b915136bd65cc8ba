/*
 * Parses file-list text into FileItemInfo entries keyed by name, for getItem to look up after Init
 * returns true; each Init clears earlier entries.
 */
package com.beldelin.soupdate;

import android.util.Log;

import com.beldelin.help.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class FileListInfo {
    Map<String, FileItemInfo> _itemInfoMap = new HashMap<>();

    public boolean Init(String config_text){
        try {
            _itemInfoMap.clear();
            if (config_text.length() == 0)
                return false;
            String[] lines = config_text.split("\n");
            for (int i = 0; i < lines.length; ++i)
            {
                String line = lines[i].trim();
                // Only lines that start with "sopatch/" and hold at least three comma-separated
                // fields count; extra fields are ignored.
                if (line.startsWith("sopatch/"))
                {
                    String[] fields = line.split(",");
                    if (fields.length >= 3)
                    {
                        FileItemInfo item = new FileItemInfo();
                        item.file_path = fields[0];
                        item.file_ver = fields[1];
                        // A non-numeric length throws, Init returns false, and entries from
                        // earlier lines stay in the map.
                        item.file_len = Long.parseLong(fields[2]);
                        // Splitting on "sopatch/" keeps the text after the last such prefix, so
                        // "sopatch/a/x.so" gets the key "a/x.so"; a repeated key replaces the
                        // earlier entry.
                        String[] patharr = item.file_path.split("sopatch/");
                        item.file_name_ext = patharr[patharr.length - 1];
                        _itemInfoMap.put(item.file_name_ext, item);
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Log.i(LogHelper.LogTag,Log.getStackTraceString(e));
            return false;
        }
    }

    public FileItemInfo getItem(String filename_ext){
        return _itemInfoMap.get(filename_ext);
    }
}
