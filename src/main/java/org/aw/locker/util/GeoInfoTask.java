/*
 * Fetches a JSON object from a geo-info web endpoint in the background and hands it to the
 * subclass's onResult. doInBackground runs fetchGeoInfo on a worker thread. onPostExecute then
 * calls deliverResult on the main thread, which forwards the result to onResult. Any failure in
 * connecting, reading or parsing is logged and delivered as null, so onResult must accept null.
 */
package org.aw.locker.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public abstract class GeoInfoTask extends AsyncTask<Void, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(Void... params) {
        return fetchGeoInfo(params);
    }


    @Override
    protected void onPostExecute(JSONObject result) {
        deliverResult(result);
    }

    protected JSONObject fetchGeoInfo( Void... params){


        BufferedReader reader = null;

        try {
            // The system property "geoinfo.url" points the fetch at another server, e.g. one on this machine.
            URL url = new URL(System.getProperty("geoinfo.url", "http://ipinfo.io/geo"));
            URLConnection conn = url.openConnection();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line = "";

            // readLine strips line breaks, so the lines are joined back to back. JSON still parses
            // because whitespace between tokens is optional.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            return new JSONObject(buffer.toString());

        } catch (Exception e) {
            Log.e("App", "yourDataTask", e);
            return null;
        } finally {
            // The reader is closed on both success and failure, and an error from close is only
            // printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Subclasses can override this hook to act on the result before onResult is called.
     */
    protected void deliverResult(JSONObject result){

        onResult(result);
    }

    abstract public void onResult(JSONObject jsonObject);
}
