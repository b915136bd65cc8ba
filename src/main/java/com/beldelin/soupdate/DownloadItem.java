/*
 * Turns one FileItemInfo into a download job for DownloadManager: source URL, local target,
 * display name and expected size.
 */
package com.beldelin.soupdate;

import java.io.File;

public class DownloadItem {
    public String url;
    public String dest_path;
    public String file_name;
    public long file_size;
    public DownloadItem(FileItemInfo iteminfo,String onlinepath,String dest_parpath,String dest_stubname){
        // With onlinepath "base", file_path "p/x.so" and file_ver "v", the URL is
        // "base/share_assets/android/p/x.so.v.VERSION".
        this.url=String.format("%s/share_assets/android/%s.%s.VERSION",onlinepath,iteminfo.file_path,iteminfo.file_ver);
        this.dest_path = new File(dest_parpath,dest_stubname).getAbsolutePath();
        this.file_name=iteminfo.file_name_ext;
        this.file_size=iteminfo.file_len;
    }
}
