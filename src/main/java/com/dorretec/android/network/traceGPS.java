/*
 * Tracks the device position through Android's location service and keeps the latest latitude,
 * longitude and postal code in public static strings for other code to read. GetDeviceLocation
 * stores the context and debug flag, creates the LocationManager once, and registers one shared
 * listener with the network and GPS providers. Each fix overwrites the coordinate strings and
 * starts a background thread that geocodes the point, storing any postal code found. GpsTraceStop
 * unregisters the listener, but the stored values stay.
 */
package com.dorretec.android.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Locale;


public class traceGPS {
	
	private static LocationManager mLocationManager = null;
	
	/**
	 * Empty until the first fix arrives, then holds the coordinate as decimal text.
	 */
	static public String m_strlatitude = "";
	static public String m_strlongitude = "";
	private static boolean mDebug = false;
	/**
	 * Written from the geocoding thread, and keeps its last value when a lookup fails or returns
	 * no postal code.
	 */
	public static String mUzipcode = "";
	/**
	 * Set by the latest GetDeviceLocation call and used to build the Geocoder, so it is set before
	 * any lookup can run.
	 */
	private static Context mContext;
	
	
	static public void GpsTraceStop()
	{
		// If GetDeviceLocation was never called, there is no manager and nothing to unregister.
		if( mLocationManager != null )
		{
			mLocationManager.removeUpdates(mListener);
		}
	}
	
	static public void GetDeviceLocation(Context context, boolean debug)
	{
		mDebug = debug;
		mContext = context;
		// The manager is created once and reused, so later calls re-register the same listener on
		// it.
		if( mLocationManager == null )
		{
			mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
		try
		{
			// Both providers report to the same listener at most once per second or metre moved;
			// a provider that is missing or refused is skipped.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mListener);
		}
		catch (Exception e)
		{			
		}	
		try
		{
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
		}
		catch (Exception e)
		{
		}
	}
	
    private static LocationListener mListener = new LocationListener() {  
        public void onLocationChanged(Location location) {    
           
           // Both branches store the same values, and only the GPS branch adds the debug log. For
           // example, a fix at 37.5, 127.0 stores "37.5" and "127.0".
           if( location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER ) )       
           {            
                   m_strlatitude = "" + location.getLatitude(); 
                   m_strlongitude = ""+ location.getLongitude();
                   if( mDebug ) Log.i("ADSDK", "get onLocationChanged() m_strlatitude : " + m_strlatitude + ", m_strlongitude : " + m_strlongitude );
                   
           }
           else
           {       
               m_strlatitude = "" + location.getLatitude(); 
               m_strlongitude = ""+ location.getLongitude();
           }
           
           try
           {
        	   getPostNumber(location.getLatitude(), location.getLongitude());
           }
           catch (Exception e)
           {
        	   
           }
        }       
        
        public void onProviderDisabled(String provider) {    
        }     
     
        public void onProviderEnabled(String provider) {
        }                 
           
        public void onStatusChanged(String provider, int status, Bundle extras) {    
        }    
    };

    // Looks up the postal code for the position on a background thread
    private static void getPostNumber(final double latitude, final double longitude)
	{		
		new Thread(new Runnable() {
	        public void run() {
	    	    Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
	            
	    	    try
	    	    {
			    	if(geoCoder != null) {
			            List<Address> addresses = geoCoder.getFromLocation(
			            		latitude,
			            		longitude,
			                    // Display one result
			                    1);
			            // An empty result list makes get(0) throw, which the catch below logs only
			            // in debug mode.
			            Address address = addresses.get(0);
			            if (address.getPostalCode() != null)
			            {
			            	// For example, "123-4567" is stored as "1234567".
			            	mUzipcode = address.getPostalCode().replace("-", "");
			            }
			    	}
	    	    }
			    catch (Exception e)
			    {		    	    	
			       if( mDebug ) Log.e("ADSDK", "get postnumber fail : " + e.toString() );
			    }
	        }
	    }).start();
	}
}
