package com.renvinix.csspedometer;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

///////////////////////////////////////////////////////////////////////////////////////////
// class: GPSHelper
// Description:
//             The following helper class can be used to implement GPS services for
//             the current activity in which we need services from GPS service.
///////////////////////////////////////////////////////////////////////////////////////////
public class GPSHelper extends Service implements LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener
{
    /**
     * Must be set before updates arrive. Until then onLocationChanged throws on the null callback
     * and only logs it.
     */
    public  GPSCallback gpscallback = null;

    /**
     * 120,000 ms; fixes further apart than this are judged by time alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * With no minimum time, updates arrive whenever the device moves at least 5 m.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5L; // 5 meters
    private static final long MIN_TIME_BW_UPDATES = 0L; // no minimum time


    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for network status
    private boolean isNetworkEnabled = false;

    // flag for GPS status
    private boolean canGetLocation = false;

    private Location currentBestLocation;

    // latitude
    private double latitude;

    // longitude
    private double longitude;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    private final Context mContext;

    /**
     * Static, so these counts are shared by every GPSHelper instance.
     */
    private static int satellites = 0;

    private static int timetofix = 0;

    private static int satellitesInFix = 0;

    protected GpsStatus gpsstatus = null;

    protected Boolean bStarted = false;

    public GPSHelper(Context context)
    {
        mContext = context;
        // This already registers for updates, before a caller can set gpscallback.
        getLocation();
    }


    public Boolean isGPSStarted()
    {
        return bStarted;
    }

    /**
     * Registers this object for updates from each enabled provider. Returns the last known fix, or
     * null if none is known or no LocationManager exists.
     */
    public Location getLocation()
    {
        try
        {
            if(locationManager == null)
                locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            if (locationManager==null) return null;

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider on, canGetLocation keeps its previous value and nothing is
            // registered.
            if (!isGPSEnabled && !isNetworkEnabled)
            {
                // no network provider is enabled
            }
            else
            {
                // Set when either provider is enabled, even if no fix is known yet.
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled)
                {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null)
                    {
                        currentBestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (currentBestLocation != null)
                        {
                            latitude = currentBestLocation.getLatitude();
                            longitude = currentBestLocation.getLongitude();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled)
                {
                    // GPS is asked only when the network provider gave no last known fix, so a
                    // network fix is preferred here.
                    if (currentBestLocation == null)
                    {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                        if (locationManager != null)
                        {
                            currentBestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (currentBestLocation != null)
                            {
                                latitude = currentBestLocation.getLatitude();
                                longitude = currentBestLocation.getLongitude();
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return currentBestLocation;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////       METHODS FOR LocationListener          ////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void onLocationChanged(Location location)
    {
        try
        {
            makeUseOfNewLocation(location);
            // Passes the kept best fix, not the raw update. Callers may see the same location
            // again when the new one was rejected.
            gpscallback.gpsLocationChanged(currentBestLocation);
        }
        catch (Exception e)
        {
            Log.d("ces", e.getMessage());
        }
    }

    public void onProviderDisabled(String provider)
    { }

    public void onProviderEnabled(String provider)
    { }

    public void onStatusChanged(String provider, int status, Bundle extras)
    { }

    /**
     * Function to get latitude
     * */
    public double getLatitude()
    {
        try
        {
            // With no fix, the last cached value is returned, or 0.0 if none was ever read.
            if(currentBestLocation != null)
            {
                latitude = currentBestLocation.getLatitude();
            }
        }
        catch (Exception ex)
        {   Log.e("CSS-GPSHelper", ex.getMessage());    }
        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude()
    {
        try
        {
            if(currentBestLocation != null)
            {
                longitude = currentBestLocation.getLongitude();
            }
        }
        catch (Exception ex)
        {   Log.e("CSS-GPSHelper", ex.getMessage());    }
        return longitude;
    }

    /**
     * Function to determine if a location provider is enabled
     * */
    public boolean canGetLocation()
    { return this.canGetLocation;   }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            { dialog.cancel();  }
        });

        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Start using GPS listener
     * Calling this function will start using GPS in your app
     * */
    public void startUsingGPS()
    {
        try
        {
            // The settings prompt does not stop the start; registration still goes ahead.
            if (!this.canGetLocation())
                showSettingsAlert();

            // Registers only once until stopped. Clearing the fix makes getLocation read a fresh
            // last known location.
            if ( bStarted == false && locationManager != null )
            {
                currentBestLocation = null;
                this.getLocation();         //Try to determine current current loction.
                // Register the listener with the Location Manager to receive location updates
                locationManager.addGpsStatusListener(this);
                bStarted = true;

                // A repeat request with the same listener replaces the earlier one for this
                // provider.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        }
        catch (Exception e)
        {
            Log.d("ces", "startUsingGPS: " +  e.getMessage());
        }
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS()
    {
        try
        {
            if (bStarted = (locationManager != null))
            {
                // Removes both the location and the status listener this object registered.
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
                bStarted = false;
            }
        }
        catch (Exception e)
        {
            Log.d("ces", "stopUsingGPS: " +  e.getMessage());
        }
    }

    public boolean ResetGPS()
    {
        boolean rv = false;
        try
        {
            if(locationManager == null)
                locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // if not valid then return false
            if (locationManager==null) return rv;

            // Drops GPS assistance data, then asks for fresh XTRA and time data. These are
            // provider-specific commands.
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);
            // True once all three commands were sent without an exception, whatever each call
            // returned.
            rv = true;
        }
        catch (Exception ex)
        {   Log.e("CSS-GPSHelper", "ResetGPS: " + ex.getMessage());    }
        return rv;
    }

    /**
     * Function to get the satellites used in the current fix
     * @return number of satellites used in fix
     */
    public int getSatelittesInFix()
    { return satellitesInFix; }


    /**
     * Function to get the total satellites in the sky
     * @return total number of satellites
     */
    public int getTotalSatelittes()
    { return satellites; }

    /**
     * event listener for when gps status changes
    */
    public void onGpsStatusChanged(int event)
    {
        try
        {
            if (locationManager != null)
            {
                // Counts are rebuilt from zero on each status event, so they describe only the
                // latest satellite list.
                satellitesInFix = satellites = 0;
                timetofix = locationManager.getGpsStatus(null).getTimeToFirstFix();
                for(GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites())
                {
                    if (sat.usedInFix())
                        satellitesInFix++;
                    satellites++;
                }
            }
        }
        catch (Exception e)
        {
            Log.d("ces", "onGpsStatusChanged: " +  e.getMessage());
        }
    }

    // NMEA
    public void onNmeaReceived(long timestamp, String nmea) {       }

    @Override
    public IBinder onBind(Intent arg0)
    {   return null;  }


    void makeUseOfNewLocation(Location location)
    {
        try
        {
            // A rejected reading leaves currentBestLocation unchanged.
            if (isBetterLocation(location, currentBestLocation))
                currentBestLocation = location;
        }
        catch (Exception e)
        {
            Log.d("ces", "makeUseOfNewLocation: " +  e.getMessage());
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        // Returns false on any exception. Time decides first, then accuracy, where a larger
        // accuracy value means a wider error radius.
        boolean rv = false;
        try
        {
            if (currentBestLocation == null)
            {
                // A new location is always better than no location
                return true;
            }

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // E.g. a fix 3 minutes newer (180,000 ms) is taken regardless of accuracy; one 3
            // minutes older is dropped.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer)
            { return true; }
                // If the new location is more than two minutes older, it must be worse
            else if (isSignificantlyOlder)
            { return false; }

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            // The delta is truncated to whole metres. E.g. new 250.7 m vs old 40 m gives 210,
            // which counts as significantly less accurate.
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // A newer but less accurate fix is still taken if it comes from the same provider and
            // is at most 200 m worse.
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) { rv = true; }
            else if (isNewer && !isLessAccurate) { rv = true; }
            else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { rv = true; }
        }
        catch (Exception e)
        {
            Log.d("ces", "isBetterLocation: " + e.getMessage());
        }
        return rv;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) { return provider2 == null;  }
        return provider1.equals(provider2);
    }


}
