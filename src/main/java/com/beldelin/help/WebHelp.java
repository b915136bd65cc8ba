/*
 * Fetches a URL with an HTTP GET on a new thread and hands the whole response body, or an error
 * text, to an HttpCallbackListener. The caller returns at once, and both callbacks run on that
 * worker thread, so a listener that touches UI must switch threads itself. Only status 200 counts
 * as success; any other code or any exception goes to onErr.
 */
package com.beldelin.help;

import android.os.Build;
import android.util.Log;

import com.beldelin.soupdate.HttpCallbackListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebHelp {
    public static void GetFromWeb(final String url_path,final HttpCallbackListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader bufferedReader = null;
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    Log.i(LogHelper.LogTag,"get url:"+url_path);
                    URL url = new URL(url_path);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        // Below API 19 StandardCharsets is not available, so the platform default
                        // charset decodes the body there.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        else
                            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                        String line = null;
                        {
                            // readLine strips line endings, so each line gets "\n" back; a body
                            // "a\r\nb" comes out as "a\nb\n".
                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                                stringBuilder.append("\n");
                            }
                            // onFinish runs inside the try, so an exception it throws is caught
                            // below and also produces an onErr call.
                            listener.onFinish(stringBuilder.toString());
                        }
                    } else {
                        Log.i(LogHelper.LogTag, "GetFromWeb http code:" + connection.getResponseCode());
                        listener.onErr("http code:" + connection.getResponseCode());
                    }
                } catch (Exception e) {
                    Log.i(LogHelper.LogTag, "GetFromWeb err:" + e);
                    listener.onErr(e.toString());
                } finally {
                    // Closing the reader also closes the response stream; disconnect then releases
                    // the connection, and both run after success or failure.
                    if(bufferedReader!=null){
                        try {
                            bufferedReader.close();
                        }
                        catch (IOException e) {
                            Log.i(LogHelper.LogTag, "bufferedReader close err:" + e);
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
