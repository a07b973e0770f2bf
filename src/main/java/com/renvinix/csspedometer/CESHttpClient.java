/*
 * Sends an HTTP form POST on a background thread and hands the outcome to a CESHttpResponse
 * delegate on the UI thread. The caller sets delegate, then executes the task with the URL
 * followed by name/value strings. postData encodes the pairs, runs the request and reads the body
 * once. For the HIKENAMES and WAYPOINTS actions it passes the body to HikeHistHelper to build a
 * string list; for any other action it keeps the text. onPostExecute then calls the list or text
 * overload of the delegate with the status code. isOnline lets callers check for an active network
 * first.
 */
package com.renvinix.csspedometer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

///////////////////////////////////////////////////////////////////////////////////////////
// Class: CESHttpClient
// Description:
//              The asynchronous task class used to process data.
///////////////////////////////////////////////////////////////////////////////////////////
public class  CESHttpClient extends AsyncTask<String, Integer, Double>
{
    ///////////////////////////////////////////////////////////////////////////////////////
    // Public Data
    ///////////////////////////////////////////////////////////////////////////////////////
    public CESHttpResponse delegate = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////
    private Context          myContext = null;
    /**
     * Chooses both how the body is read and which delegate overload is called. It is compared with
     * equals, so it must not be null.
     */
    private String          sAction = "";
    /**
     * Stays null unless a HIKENAMES or WAYPOINTS body was read.
     */
    private ArrayList<String> alist = null;
    /**
     * Stays null if execute threw, which onPostExecute reports as code 0.
     */
    private HttpResponse     response = null;
    private String          responseStr = "";

    ///////////////////////////////////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////////////////////////////////
    public CESHttpClient(Context context , String action)
    {
        // The context is used only by the network check.
        myContext = context;
        sAction   = action;
    }
    /**
     * Runs on a worker thread. It always returns null; the outcome is held in response and alist,
     * or responseStr.
     */
    @Override
    protected Double doInBackground(String... params)
    {
        postData(params);
        return null;
    }
    @Override
    protected void onPostExecute(Double result)
    {
        try
        {
            // If the request failed, response is still null, and the delegate gets code 0.
            int code = (null == response) ? 0 : response.getStatusLine().getStatusCode();
            if (delegate != null)
            {
                // postData already read the body, so only the parsed list or the text is passed on
                // here.
                if (sAction.equals("WAYPOINTS") ||  sAction.equals("HIKENAMES") )
                {
                    delegate.processCESHttpResponse(code, sAction, alist);
                }
                else
                {
                    delegate.processCESHttpResponse(code, sAction, responseStr );
                }
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }
    public void postData(String... params)
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(params[0]);
        try
        {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // params must hold the URL plus whole pairs. For example, execute(url, "a", "1", "b",
            // "2") posts a=1&b=2.
            for (int x = 1; x < params.length; x += 2)
            {
                nameValuePairs.add(new BasicNameValuePair(params[x] , params[x+1]));
            }

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            response = httpclient.execute(httppost);
            if (sAction.equals("HIKENAMES"))
            {
                HikeHistHelper hlh = new HikeHistHelper();
                alist = hlh.HikeList(EntityUtils.toString(response.getEntity()));
            }
            else if (sAction.equals("WAYPOINTS"))
            {
                HikeHistHelper hlh = new HikeHistHelper();
                alist = hlh.WayPointList(EntityUtils.toString(response.getEntity()));
            }
            else
            {
                responseStr = EntityUtils.toString(response.getEntity());
            }
        }
        catch (ClientProtocolException e)
        {
            // Failures are only logged. Whatever was set before the throw is what onPostExecute
            // reports, so a failed body read leaves a real status code with a null list or empty
            // text.
            Log.d("ces", e.getMessage());
        }
        catch (IOException e)
        {
            Log.d("ces", e.getMessage());
        }
        finally
        {
            // Runs after the body has been read into a string, because shutting down the
            // connection manager releases the connection the entity reads from.
            httpclient.getConnectionManager().shutdown();
        }
    }

    //
    // Validate network connections
    //
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection, so this returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public boolean isOnline() {
        boolean rv = false;
        try
        {
            // Any exception here, such as one from a null context, leaves the result false.
            rv = isNetworkAvailable();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return rv;
    }

}
