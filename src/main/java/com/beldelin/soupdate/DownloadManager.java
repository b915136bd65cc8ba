/*
 * Downloads a list of DownloadItems one after another on a background thread, writing each to its
 * dest_path and reporting progress through a DownloadListener. Progress is counted against the sum
 * of the declared sizes. The run stops at the first error or when Cancel sets the shared volatile
 * flag, and OnDone comes only after every item has finished.
 */
package com.beldelin.soupdate;

import android.util.Log;

import com.beldelin.help.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadManager {
    public DownloadListener  listener;
    ArrayList<DownloadItem> _download_list = null;

    private volatile boolean _cancel = false;
    public void StartDownload(ArrayList<DownloadItem> download_list){
        _download_list = download_list;
        // Without a listener nothing starts, since every stage reports through it.
        if(listener==null){
            Log.i(LogHelper.LogTag,"listener is null");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.OnStart();
                long loadedSize =0;
                long totalsize=0;
                // Uses declared sizes, not server lengths: for items of 1000 and 3000 bytes
                // totalsize is 4000, and after the first file OnLoading reports 1000 of 4000.
                for(DownloadItem item:_download_list){
                    totalsize+=item.file_size;
                }
                for(DownloadItem item:_download_list){
                    FileOutputStream fileOutputStream=null;
                    InputStream inputStream=null;
                    File outpath =  new File(item.dest_path);
                    try {
                        Log.i(LogHelper.LogTag,"get:"+item.url);
                        URL url = new URL(item.url);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        inputStream = connection.getInputStream();
                        fileOutputStream = new FileOutputStream(outpath);
                        byte[] bts = new byte[1024*4];
                        int count = 0;
                        while ((count = inputStream.read(bts)) != -1) {
                            // Checked after each 4 KB read, so a cancel leaves that chunk
                            // unwritten and takes effect within one read.
                            if(_cancel){
                                break;
                            }
                            fileOutputStream.write(bts, 0, count);
                            loadedSize+=count;
                            listener.OnLoading(totalsize,loadedSize,item.file_name);
                        }
                        fileOutputStream.flush();

                        // Cancel ends the whole run here: OnCancel fires, and neither later items
                        // nor OnDone follow.
                        if(_cancel){
                            listener.OnCancel();
                            return;
                        }

                        Log.i(LogHelper.LogTag,"download ok:" +outpath.getAbsolutePath() + " filesize:"+item.file_size);

                    } catch (Exception e) {
                        // Any failure, whether URL, network or file, reports OnErr and ends the
                        // run; the finally block still closes both streams.
                        listener.OnErr(e);
                        return;
                    }
                    finally {
                        if (inputStream!=null){
                            try {
                                inputStream.close();
                            }catch (IOException ignored){
                            }
                        }
                        if (fileOutputStream!=null){
                            try {
                                fileOutputStream.close();
                            }catch (IOException e){
                                listener.OnErr(e);
                            }
                        }
                    }
                }
                listener.OnDone();
            }
        }).start();
    }

    public void Cancel(){
        _cancel=true;
    }
}
