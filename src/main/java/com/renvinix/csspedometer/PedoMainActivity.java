/*
 * Runs a hiking pedometer screen built from three strands. The accelerometer counts a step when
 * the change in the summed axes over an interval exceeds SHAKE_THRESHOLD. GPS fixes are filtered
 * by accuracy. A broadcast receiver periodically turns the best recent fix into a stored way
 * point, adds its distance, posts it to a web service and can speak a summary. Five FrameLayouts
 * act as pages, and each flip records the visible one in nVisibleFrame so it can be shown again
 * after recreation. Hike state is split between static fields (GPS helper, way point buffer, slot
 * index, thresholds) and instance fields saved to the Bundle. Every network call is tagged with an
 * action string, and all replies return to processCESHttpResponse, which dispatches on that tag.
 */
package com.renvinix.csspedometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several fields are static, so they outlive a recreated activity in the same process;
 * onSaveInstanceState writes them as well so they also come back after the process is rebuilt.
 */
@SuppressWarnings("deprecation")
public class PedoMainActivity extends Activity 
	implements SensorEventListener, GPSCallback, CESHttpResponse  {

    /**
     * Upper end of the step threshold range; onCreate replaces a stored threshold outside
     * 100..MAX_THRESHOLD with 500, and the sensitivity readout is computed against this bound.
     */
    public static final int MAX_THRESHOLD     = 4000;
    /**
     * Counts broadcasts handled by ResponseReceiver; its remainders modulo 3 and 12 decide when
     * GPS is stopped for processing and when it is restarted. It is reset to 0 when a hike starts.
     */
    private static long RspRcvrCount = 0;
    /**
     * Ring buffer of way points for the current hike, created when a hike starts; null until then,
     * which makes gpsLocationChanged ignore fixes.
     */
    private static CESLatLng ceslatlng = null;
	/**
	 * currentpoint is the next slot to fill in ceslatlng and wraps to 0 at mTotalPoints;
	 * totalpoints is the slot count chosen from the entered distance.
	 */
	private static int totalpoints = 0,
	                   currentpoint = 0;
	/**
	 * Largest accepted fix accuracy in feet; a fix whose accuracy in meters times 3.28084 is above
	 * it is ignored. Overridden from preferences in onCreate.
	 */
	public static float GPS_THRESHOLD = 90;
	/**
	 * Minimum scaled acceleration change that counts as a step; a lower value counts more steps.
	 */
	public static int SHAKE_THRESHOLD = 400;  
	/**
	 * Shared across activity instances; DestroyIt sets it to null, and ResponseReceiver returns at
	 * once while it is null.
	 */
	public static GPSHelper gpshelper = null;
	private SensorManager mSensorManager = null;
	private ImageView compass;
	/**
	 * Latest accelerometer and magnetometer readings; AnimateCompass needs both to build a
	 * rotation matrix.
	 */
	private float[] mGravity, mGeomagnetic;
	Sensor accelerometer = null, magnetometer = null;
	public static long distcount = 0; 
	private boolean bMuted = false;
	/**
	 * True while the accelerometer is registered; guards registerSensorListener so the calls from
	 * onCreate and CreateIt do not register twice.
	 */
	private boolean bRegistered = false;
	/**
	 * Accuracy in meters of bestLocation; reset to 1000 after each processing cycle so the first
	 * fix better than that becomes the new candidate.
	 */
	private float lastAccuracy = (float)1000.0;
	/**
	 * Most accurate fix that passed the filter since the last cycle; null when none did, which
	 * makes processBestLocation do nothing.
	 */
	private Location bestLocation = null;
	private boolean bDeviceRegistered = false;
	private boolean bHikeActive = false;
	/**
	 * Resource id of the visible page; 0 means not yet set, and RestoreVisibleFrame then uses the
	 * main page.
	 */
	private int nVisibleFrame = 0;
	private TextView textTotSteps = null;
	private TextView textViewHeading = null;
	/**
	 * Rotation in degrees that the compass image was last aimed at; the next RotateAnimation
	 * starts from it.
	 */
	private float currentDegree = 0f;
	/**
	 * Millisecond timestamps that throttle step checks to one per 100 ms and compass redraws to
	 * one per 350 ms.
	 */
	private long lastUpdate = 0, lastCompassUpdate = 0;
	/**
	 * Axis values at the previous step check; the difference between their sum and the current sum
	 * drives step detection.
	 */
	private float last_x = 0, last_y = 0, last_z = 0;
	/**
	 * accel_val and accel_cnt accumulate every computed speed so that max_speed ends up as their
	 * running mean.
	 */
	private float max_speed = 0, accel_cnt = 0, accel_val = 0;
	private double lastlat = 0, lastlong = 0,
	               minAltitude = 999999, maxAltitude = -999999, altitude = 0;
	/**
	 * Starts at 1 and is reset to 1 for each new hike; the stride formula divides by it.
	 */
	private int totsteps = 1;
	/**
	 * totdistance is in kilometers; avgspeed is in miles per hour.
	 */
	private double totdistance = 0, avgspeed = 0;
	private long hikeStarted = 0;
	TextToSpeech textToSpeech;
	private Toast toast;
	private double curlat = 0.0, curlong = 0.0; 
	private ResponseReceiver rspreceiver = null;
	private Intent rspRcvrIntent = null;
	private String hikename="N/A";
	/**
	 * Previous stored way point and origin of the next distance leg; cleared at hike start so the
	 * first leg adds nothing.
	 */
	Location lastLocation = null;

	/**
	 * Rebuilds fields and label texts from the Bundle written by onSaveInstanceState, so every key
	 * here must match the one used there, including "LASTLAST" for latitude. An exception, for
	 * example from a null view, stops restoration at that step and is only logged.
	 */
	@Override
	public void onRestoreInstanceState(Bundle outstate) {
		super.onRestoreInstanceState(outstate);
		try{
			// These three are label texts saved verbatim from the GPS status views and put back
			// unchanged.
			String lastcontact = outstate.getString("LASTCONTACT");
			String lastquality = outstate.getString("LASTQUALITY");
			String lastfix = outstate.getString("LASTFIX");
			bRegistered = outstate.getBoolean("bREGISTERED");
			bHikeActive = outstate.getBoolean("HIKEACTIVE");
			max_speed = outstate.getFloat("MAXSPEED");
			accel_cnt = outstate.getFloat("ACCELCNT");
			accel_val = outstate.getFloat("ACCELVAL");
			last_x = outstate.getFloat("LASTX"); 
			last_y = outstate.getFloat("LASTY");
			last_z = outstate.getFloat("LASTZ");
			//gps
			lastlat = outstate.getDouble("LASTLAST");
			lastlong = outstate.getDouble("LASTLONG");
			totdistance  = outstate.getDouble("TOTDIST");
			minAltitude = outstate.getDouble("MINALTITUDE");
			maxAltitude = outstate.getDouble("MAXALTITUDE");
			totsteps = outstate.getInt("TOTSTEPS");
			// Restoring the count keeps the mod 3 and mod 12 GPS cycle in step with where it was.
			RspRcvrCount = outstate.getLong("RSPRCVRCNT");
			SHAKE_THRESHOLD = outstate.getInt("SHAKE_THRESHOLD");
			GPS_THRESHOLD = outstate.getFloat("GPS_THRESHOLD");
			currentpoint = outstate.getInt("CURRENT_POINT");
			nVisibleFrame = outstate.getInt("VISIBLE_FRAME");
			hikename = outstate.getString("HIKENAME");
			bMuted = outstate.getBoolean("MUTED");
			ceslatlng = (CESLatLng)outstate.getSerializable("CESLATLNG");
			
			//map SHAKE_THRESHOLD (100..4000) to a 0-100 sensitivity value
			Integer itmp = (int)(100.0 * ((MAX_THRESHOLD - SHAKE_THRESHOLD - 100.0) / (3900.0)));
			// The existing mapping traced: a threshold of 400 gives 100 * (3500 / 3900) = 89.7,
			// which the int cast truncates to 89.
			String stmp = itmp.toString();
			TextView tv = (TextView) this.findViewById(R.id.textShowSens);
			tv.setText(stmp);
			
			tv = (TextView) this.findViewById(R.id.textShowGPSSens);
			tv.setText(Float.valueOf(GPS_THRESHOLD).toString());
			
			Button btnMute = (Button)this.findViewById(R.id.btnMute);
			if ( bMuted ) btnMute.setText("Unmute"); else btnMute.setText("Mute");
			
			// Feet per step: kilometers to meters to feet, divided by the step count; 0.5 km over
			// 600 steps gives 500 * 3.28084 / 600, about 2.7, while 7 feet or more is shown as
			// 0.0.
			double stride = (totdistance * 1000) *3.28084 / totsteps ; 
			if ( stride >= 7.0 ) stride = 0.0;  //get out of range result...
			textTotSteps.setText(String.format("%.1f", stride ) + "/" + Integer.valueOf(totsteps).toString() );
			
			tv = (TextView) this.findViewById(R.id.textView2);
			// 0.6213712 converts kilometers to miles.
			tv.setText(String.format("%.2f", totdistance * 0.6213712 ));
	
			TextView tv1 = (TextView) this.findViewById(R.id.txtGPSContact);
			tv1.setText(lastcontact);

			tv1 = (TextView) this.findViewById(R.id.txtGPSQuality);
			tv1.setText(lastquality);  
	
			tv1 = (TextView) this.findViewById(R.id.txtElevation);
			// Both sentinels untouched means no accepted fix yet, so "0/0" is shown instead of the
			// huge sentinel values.
			if ( (minAltitude < 99999) && (maxAltitude > -99999) ) {
				tv1.setText(String.format("%.0f", minAltitude*3.28084) + "/" +
						String.format("%.0f", maxAltitude*3.28084));
			}
			else {
				tv1.setText("0/0");
			}
	
			tv1 = (TextView) this.findViewById(R.id.txtSatelliteInfo);
			tv1.setText(lastfix);
	
			tv1 = (TextView) this.findViewById(R.id.textHikeName);
			if ( bHikeActive )
				tv1.setText(hikename + "-Active");
			else
				tv1.setText(hikename + "-Done");
			
			tv1 = (TextView) this.findViewById(R.id.txtGPSPoints);
			// With no hike started ceslatlng is null and the total shows as 0.
			tv1.setText(currentpoint + " of " + (null == ceslatlng ? 0 : ceslatlng.mTotalPoints));
	
			// The map button becomes visible once at least one way point slot has been used.
			if (currentpoint > 0) {
				Button mapbtn = (Button)this.findViewById(R.id.btnShowMap);
				mapbtn.setVisibility(View.VISIBLE);
			}
			
			// Coordinates come from the live GPS helper rather than the Bundle, since the helper
			// is static and keeps its last values.
			if ( null != gpshelper ) {
				curlat = gpshelper.getLatitude();
				curlong = gpshelper.getLongitude();
				tv = (TextView) this.findViewById(R.id.txtLatitude);
				tv.setText(Double.valueOf(curlat).toString());
				tv = (TextView) this.findViewById(R.id.txtLongitude);
				tv.setText(Double.valueOf(curlong).toString());
			}
			
			if ( bHikeActive ) {
				((Button)findViewById(R.id.btnShowHikeLoc)).setText("Finish Hike");
				tv = (TextView) this.findViewById(R.id.textHikeName);
				tv.setText(hikename + "-Active");
			}
			
			// Shows only the saved page, replacing whatever visibility the layout inflated with.
			RestoreVisibleFrame();
			
		}catch(Exception e){
             Log.d("ces", "onRestoreInstanceState: " + e.getMessage());
		}
	}
	
	/**
	 * Hides all five pages, then shows the one whose id is in nVisibleFrame; every page flip
	 * elsewhere writes that field, which keeps this in step with the screen.
	 */
	private void RestoreVisibleFrame() {
		if ( nVisibleFrame == 0 ) nVisibleFrame = R.id.frameLayout2;
		
		FrameLayout fl = (FrameLayout)this.findViewById(R.id.frameLayout1);
		fl.setVisibility(View.GONE);
		FrameLayout fl1 = (FrameLayout)this.findViewById(R.id.frameLayout2);
		fl1.setVisibility(View.GONE);
		FrameLayout fl2 = (FrameLayout)this.findViewById(R.id.frameLayout3);
		fl2.setVisibility(View.GONE);
		FrameLayout fl3 = (FrameLayout)this.findViewById(R.id.frameRegister);
		fl3.setVisibility(View.GONE);
		FrameLayout fl4 = (FrameLayout)this.findViewById(R.id.frameScreenSaver);
		fl4.setVisibility(View.GONE);

		FrameLayout fl5 = (FrameLayout)this.findViewById(nVisibleFrame);
		fl5.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Writes counters, thresholds, page id, hike name and the way point buffer; the static fields
	 * go in too so they survive a process restart.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		try {
			TextView tv1 = (TextView)this.findViewById(R.id.txtGPSContact);
			// getText is cast to String, so these labels must be set with plain Strings for the
			// save to succeed.
			String lastcontact = (String)tv1.getText();
			outstate.putString("LASTCONTACT", lastcontact);
			
			tv1 = (TextView)this.findViewById(R.id.txtGPSQuality);
			String lastquality = (String)tv1.getText();
			outstate.putString("LASTQUALITY", lastquality);
			
			tv1 = (TextView)this.findViewById(R.id.txtSatelliteInfo);
			outstate.putString("LASTFIX", (String)tv1.getText());
			
			outstate.putDouble("MINALTITUDE", minAltitude);
			outstate.putDouble("MAXALTITUDE", maxAltitude);
			outstate.putBoolean("bREGISTERED", bRegistered);
			outstate.putBoolean("HIKEACTIVE", bHikeActive);
			outstate.putFloat("LASTX", last_x); 
			outstate.putFloat("LASTY", last_y);
			outstate.putFloat("LASTZ", last_z);
			outstate.putFloat("MAXSPEED", max_speed);
			outstate.putFloat("ACCELCNT", accel_cnt);
			outstate.putFloat("ACCELVAL", accel_val);
			outstate.putDouble("LASTLAST", lastlat);
			outstate.putDouble("LASTLONG", lastlong);
			outstate.putDouble("TOTDIST", totdistance);
			outstate.putInt("TOTSTEPS", totsteps);
			outstate.putFloat("GPS_THRESHOLD", GPS_THRESHOLD);
			outstate.putInt("SHAKE_THRESHOLD", SHAKE_THRESHOLD);
			outstate.putInt("CURRENT_POINT", currentpoint);
			outstate.putInt("VISIBLE_FRAME", nVisibleFrame);
			outstate.putString("HIKENAME", hikename);
			outstate.putLong("RSPRCVRCNT", RspRcvrCount);
			outstate.putBoolean("MUTED", bMuted);
			// Written only once a hike has created the buffer; on restore getSerializable then
			// yields null and the point total shows 0.
			if ( null != ceslatlng )
				outstate.putSerializable("CESLATLNG", ceslatlng);
	
		}catch (Exception e) {
            Log.d("ces", "onSaveInstanceState: " + e.getMessage());
		}
	}

	/**
	 * Wires the screen in a fixed order: speech engine, accelerometer, button handlers, stored
	 * preferences, the response receiver, the keep-alive service, and last CreateIt, which checks
	 * registration and starts GPS.
	 */
	@SuppressLint("UseValueOf")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedo_main);
	   
		try{
			
	        // Created here and again in onResume after onPause shuts it down; the language is set
	        // only when initialization succeeds.
	        textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
	            @Override
	            public void onInit(int status) {
	               if(status != TextToSpeech.ERROR){
	                   textToSpeech.setLanguage(Locale.ENGLISH);
	                }				
	            }
	         });
	        
			compass = (ImageView) findViewById(R.id.imageViewCompass);
	
			// Registering the accelerometer here means the later call in CreateIt is skipped by
			// the bRegistered guard.
			if ( null == mSensorManager ) {
				mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
				registerSensorListener();
			}

			final ListView lv = (ListView) findViewById(R.id.listView1);
			// Tapping a past hike asks the server for its way points; the reply returns as
			// WAYPOINTS and opens the map.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        @Override
		        public void onItemClick(AdapterView<?> parent, final View view,
		            int position, long id) {
		            final String itemValue = (String) lv.getItemAtPosition(position);
		            GetHistWayPoints(itemValue);
		         }
		 
		    });
	
			textTotSteps = (TextView) this.findViewById(R.id.textTotSteps);
			textViewHeading = (TextView) this.findViewById(R.id.textViewHeading);
			
			Button bms =  (Button)findViewById(R.id.btnSensitivity);
			GradientDrawable shape =  new GradientDrawable();
		    shape.setCornerRadius( 8 );
		    shape.setColor(Color.rgb(32, 160, 255));
		    bms.setBackground(shape);
		    		    
			bms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The dialog gets the readout label to update plus the current threshold and
					// its bound.
					SensitivityDlg dlg = new SensitivityDlg(v.getRootView().getContext(),
					    (TextView) PedoMainActivity.this.findViewById(R.id.textShowSens), 
					    SHAKE_THRESHOLD, MAX_THRESHOLD );
					dlg.showSettingsAlert();
				 
				}
	        });

			Button bgpsms =  (Button)findViewById(R.id.btnGPSSensitivity);
			GradientDrawable shapeGPS =  new GradientDrawable();
		    shapeGPS.setCornerRadius( 8 );
		    shapeGPS.setColor(Color.rgb(32, 160, 255));
		    bgpsms.setBackground(shapeGPS);
		    		    
		    bgpsms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SensitivityDlg dlg = new SensitivityDlg(v.getRootView().getContext(),
						(TextView) PedoMainActivity.this.findViewById(R.id.textShowGPSSens) );
					dlg.showGPSSettingsAlert();
				 
				}
	        });
	
		    LinearLayout scnsaver = (LinearLayout) findViewById(R.id.linearScreenSaver);
		    scnsaver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Leaving the screen saver restores sensor-driven orientation and unregisters
					// only the magnetometer, so the accelerometer keeps counting steps.
					CESAnimator anim = new CESAnimator(v.getRootView(), R.id.frameScreenSaver, R.id.frameLayout2); 
				    anim.flipOnVertical();
				    nVisibleFrame = R.id.frameLayout2;
					
					//returning to other mode from screensaver
					PedoMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					mSensorManager.unregisterListener(PedoMainActivity.this,mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
				}
	        });
		    
		    // Activity-private preferences hold the mute flag, registration state and both
		    // thresholds read below.
		    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE); 
		    // Read before the mute button label is set further down.
		    bMuted = sharedPref.getBoolean("MUTED", false); //default is false
		    
			Button btnMute = (Button) findViewById(R.id.btnMute);
			btnMute.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    	
		    		Button btmp = (Button)findViewById(R.id.btnMute);
					if ( bMuted ) {
						bMuted = false;
						btmp.setText("Mute");
					}
					else {
						bMuted = true;
						btmp.setText("Unmute");
						// speakMute flushes the speech queue with a blank utterance, cutting off
						// anything still queued.
						PedoMainActivity.this.speakMute(); //this call kills any audio playing..
					}
					
					//persist this change also...
				    SharedPreferences sharedPref = 
				    		PedoMainActivity.this.getSharedPreferences("PedoMainActivity", 
									      Context.MODE_PRIVATE);
				    // commit writes the mute flag synchronously before the handler returns.
				    SharedPreferences.Editor editor = sharedPref.edit();
				    editor.putBoolean("MUTED", bMuted);
				    editor.commit();
				    
				}
		    });
		    
			if ( !bMuted )
		   		btnMute.setText("Mute");
		   	else
		   		btnMute.setText("Unmute");
			
			Button btnStartReg = (Button) findViewById(R.id.btnStartReg);
			btnStartReg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    	
					// Registered devices go straight to the past-hike list request; others are
					// sent to the registration page.
					if ( bDeviceRegistered ) {
						GetHikeNames();
					}
					else {
						CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout2, R.id.frameRegister); 
						anim.flipOnVertical();
						nVisibleFrame = R.id.frameRegister;
					}
				}
		    });
	
			Button btnCancelReg = (Button) findViewById(R.id.btnCancelReg);
			btnCancelReg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    	
					CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameRegister, R.id.frameLayout2);
					anim.flipOnVertical();
					nVisibleFrame = R.id.frameLayout2;
					
					hideKeyboard();
				}
		    });
	
			Button btnScrnSaver = (Button) findViewById(R.id.btnScrnSaver);
			btnScrnSaver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    	
					CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout2, R.id.frameScreenSaver);
					anim.flipOnVertical();
					nVisibleFrame = R.id.frameScreenSaver;
					
					//going to screen saver - use this to start up compass....
					PedoMainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					// The magnetometer is registered only while the screen saver is shown, and the
					// orientation is locked to portrait for the compass page.
					mSensorManager.registerListener(PedoMainActivity.this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
				}
		    });
	
			
			Button btnRegister = (Button) findViewById(R.id.btnRegister);
			btnRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    	
					// The page flips back only when the register request was sent; a validation
					// failure leaves the form open behind an alert.
					if ( RegisterDevice() ) {
						CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameRegister, R.id.frameLayout2); 
						anim.flipOnVertical();
						nVisibleFrame = R.id.frameLayout2;
						hideKeyboard();
					}
				}
		    });
		    
			Button showSensors = (Button)this.findViewById(R.id.btnShowSensor);
			showSensors.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout2, R.id.frameLayout1); 
					anim.flipOnVertical();
					nVisibleFrame = R.id.frameLayout1;
				}
		    });
			
			Button showPedBtn = (Button)this.findViewById(R.id.btnShowPedometer);
			showPedBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout1, R.id.frameLayout2);
					anim.flipOnVertical();
					nVisibleFrame = R.id.frameLayout2;
				}
			});
	    
			Button showHikeLoc = (Button)this.findViewById(R.id.btnShowHikeLoc);
			showHikeLoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	
					// During a hike this button finishes it after confirmation; otherwise it opens
					// the hike info page.
					if ( bHikeActive ) {
						PedoMainActivity.this.ConfirmHikeStop();
					}
					else {
						EditText et;
						et = (EditText)PedoMainActivity.this.findViewById(R.id.editHikeName);
						if ( null != et ) {
							// Keeps the typed name upper-cased; when the field is empty it is
							// filled with "VP" followed by month, day, hour and minute as a
							// default.
							hikename = et.getText().toString().toUpperCase();
							int len = hikename.length();
							if (len == 0) {
								Time today = new Time();
							    today.setToNow();
							    try{
							    	//MMddHHmm
							    	et.setText("VP" + today.format("%m%d%H%M"));
							    }catch(Exception e) {
							         Log.d("ces", "Date parsing exception:" + e.getMessage());
							    }
							}
						}
						
						CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout2, R.id.frameLayout3);
						anim.flipOnVertical();
						nVisibleFrame = R.id.frameLayout3;
					}
					
				}
			});
	
	
			Button saveHikeLoc = (Button)this.findViewById(R.id.btnSaveInfo);
			saveHikeLoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			
					// Checks run in order: empty name, then any character other than ASCII letters
					// and digits, then the distance; each failure shows an alert and returns focus
					// to the field.
					EditText et = (EditText)PedoMainActivity.this.findViewById(R.id.editHikeName);
					if ( null != et ) {
						hikename =  et.getText().toString().toUpperCase();
						int len = hikename.length();
						
						if (len == 0 ) {
							PedoMainActivity.this.showSettingsAlert("Hike Info", 
					     	       "You must enter a hike name", "", "OK");
							et.requestFocus();
						}
						else if ( BadHikeName(hikename) == true ) {
							PedoMainActivity.this.showSettingsAlert("Hike Info", 
					     	       "Hike name cannot contains spaces or punctuation", "", "OK");
							et.requestFocus();
						}
						else {
							TextView tv1 = (TextView)PedoMainActivity.this.findViewById(R.id.textHikeName);
							tv1.setText(hikename + "-Active");

							et = (EditText)PedoMainActivity.this.findViewById(R.id.editDistance);
							if ( null != et ) {
								String tmp = et.getText().toString();
								len = tmp.length();
								// An empty field or a lone "." is rejected with the distance alert
								// instead of being parsed.
								if ( (len > 0) && !tmp.equals(".") ) {
									
									// Stopped here because the start block further down runs only
									// when isGPSStarted reports false, so the new hike restarts
									// GPS fresh.
									if ( (null != gpshelper) && (gpshelper.isGPSStarted()) ) //force off
										gpshelper.stopUsingGPS();
									
									//size the way point buffer from the hiking distance in miles
									double miles = Double.parseDouble(tmp);
									// About 60 slots per 2.5 miles: 5 miles gives 5 / 2.5 * 60 =
									// 120, and any distance under 1/24 mile truncates to 0 and is
									// raised to 1.
									totalpoints = Math.max(1, (int)(((miles / 2.5)) * 60.0));
									
									ceslatlng = new CESLatLng(totalpoints);
									
									// Resets the hike counters; with one step and zero distance
									// the stride readout below shows 0.0.
									PedoMainActivity.this.totsteps = 1;
									distcount = 0;
									currentpoint = 0; //start off clean
									totdistance = 0;
									minAltitude = 999999;
									maxAltitude = -999999;
									lastLocation = null;
									
									TextView tv3 = (TextView) PedoMainActivity.this.findViewById(R.id.txtGPSPoints);
						 			tv3.setText(currentpoint + " of " + ceslatlng.mTotalPoints);
									
									double stride = (totdistance * 1000) *3.28084 / totsteps ; 
									if ( stride >= 7.0 ) stride = 0.0;  //get out of range result...
								    textTotSteps.setText(String.format("%.1f", stride ) + "/" + Integer.valueOf(totsteps).toString() );
									
									PedoMainActivity.this.hideKeyboard();
									CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout3, R.id.frameLayout2); 
									anim.flipOnVertical();
									nVisibleFrame = R.id.frameLayout2;
									
									// Sends the hike name to the maintenance endpoint; its
									// HIKEMAINT reply is not acted on.
									PedoMainActivity.this.PerformHikeLimitMaintenance(hikename);
									
									// The hike becomes active only inside this block, so without a
									// GPS helper the counters are reset but no hike starts.
									if ( (null != gpshelper) && (!gpshelper.isGPSStarted()) ) {
										// Resets the best-fix accuracy and the broadcast count so
										// the first processing happens on the third broadcast.
										PedoMainActivity.this.lastAccuracy = (float)1000.0;
										RspRcvrCount = 0;
										gpshelper.startUsingGPS();
										bHikeActive = true;
										hikeStarted = System.currentTimeMillis();
										((Button)findViewById(R.id.btnShowHikeLoc)).setText("Finish Hike");
										((Button)findViewById(R.id.btnScrnSaver)).setVisibility(View.VISIBLE);
									}
								}
								else {
									PedoMainActivity.this.showSettingsAlert("Hike Info", 
							     	       "You must enter a hiking distance (in miles)", "", "OK");
									et.requestFocus();
								}
							}
						}	
					}

				}
			
			});
	
			Button cancelHikeLoc = (Button)this.findViewById(R.id.btnCancelInfo);
			cancelHikeLoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			
					CESAnimator anim = new CESAnimator(v.getRootView(),R.id.frameLayout3, R.id.frameLayout2);
					hideKeyboard();
					anim.flipOnVertical();
					nVisibleFrame = R.id.frameLayout2;
				
				}
	
			});
			
			Button showMap = (Button)this.findViewById(R.id.btnShowMap);
			showMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            // Hands the live way point buffer to the map activity as a Serializable extra.
		            Intent i = new Intent(getBaseContext(), CESGoogleMap.class); 
		            i.putExtra("com.renvinix.csspedometer.LATLNG", ceslatlng);
		            startActivity(i); 
				}
			});
			
			// The reset runs only after ConfirmResetGPS gets a yes; with no GPS helper the button
			// does nothing.
			Button btnGPSReset = (Button) findViewById(R.id.btnResetGPS);
			btnGPSReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    	
		    		//force a GPS reset
		    		if ( null != gpshelper )
		    			PedoMainActivity.this.ConfirmResetGPS();
				}
		    });
				
			EditText txtemail = (EditText)findViewById(R.id.editEmail);
			// Touching any registration field hides the explanatory blurb; returning false lets
			// the field handle the touch normally.
			txtemail.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TextView tv1 = (TextView)PedoMainActivity.this.findViewById(R.id.textBlurb);
					tv1.setVisibility(View.GONE);
					return false;
				}
			});
			
			EditText firstname = (EditText)findViewById(R.id.editFirstName);
			firstname.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TextView tv1 = (TextView)PedoMainActivity.this.findViewById(R.id.textBlurb);
					tv1.setVisibility(View.GONE);
					return false;
				}
			});

			EditText lastname = (EditText)findViewById(R.id.editLastName);
			lastname.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TextView tv1 = (TextView)PedoMainActivity.this.findViewById(R.id.textBlurb);
					tv1.setVisibility(View.GONE);
					return false;
				}
			});
				
			// Registration state and GPS threshold come from preferences; any Bundle values are
			// applied afterwards by onRestoreInstanceState, which runs after onCreate.
			bDeviceRegistered = sharedPref.getBoolean("REGISTERED_DEVICE", false);
			GPS_THRESHOLD = sharedPref.getFloat("GPS_THRESHOLD", GPS_THRESHOLD);
			TextView tv = (TextView) this.findViewById(R.id.textShowGPSSens);
			tv.setText(Float.valueOf(GPS_THRESHOLD).toString());
			
			// Defaults to 300 when nothing is stored; a stored value outside 100..MAX_THRESHOLD is
			// replaced by 500.
			SHAKE_THRESHOLD = sharedPref.getInt("SHAKE_THRESHOLD", 300);
			if ( SHAKE_THRESHOLD < 100 || SHAKE_THRESHOLD > MAX_THRESHOLD )
				SHAKE_THRESHOLD = 500;
			
			//Convert SHAKE_THRESHOLD to 0-100 value for ease of use...
			Integer itmp = (int)(100.0 * ((MAX_THRESHOLD - SHAKE_THRESHOLD - 100.0) / (3900.0)));
			String stmp = itmp.toString();
			TextView txtsense = (TextView)this.findViewById(R.id.textShowSens);
			txtsense.setText(stmp);
			
			TextView txtHikeName = (TextView)this.findViewById(R.id.textHikeName);
			if ( bHikeActive )
				txtHikeName.setText(hikename + "-Active");
			else
				txtHikeName.setText(hikename + "-Done");
				
			// Keeps the display on while this activity is in front.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			rspreceiver = new ResponseReceiver();
			// Broadcasts carrying ACTION_RESP in the default category drive the GPS cycle in
			// ResponseReceiver; DestroyIt unregisters it.
			rspRcvrIntent = registerReceiver(rspreceiver, filter);
			
			//Hook up keepalive service here to keep in running in background..., 
			//do this last since we should be ready for it to go off.
			Intent svcintent = new Intent(this,KeepAliveService.class);
			// DestroyIt builds its stop intent with the same class and category.
			svcintent.putExtra("imsg", "Doink");
			svcintent.addCategory("CESServiceTag");
			startService(svcintent);
				
			// Runs last so all views, handlers and the receiver exist before GPS callbacks start
			// arriving.
			CreateIt();  //do last since it registers sensors..
			
		}catch(Exception e){
             Log.d("ces", "PedoMainActivity.onCreate: " + e.getMessage());
		}
		
	}
	
	@Override
	public void onDestroy() {
	    // DestroyIt then stops the service, GPS, sensors and receiver that onCreate and CreateIt
	    // set up.
	    super.onDestroy();
		//tear down sensor handlers registered in CreateIt();
		DestroyIt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pedo_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks registration with the server, creates the static GPS helper if none exists, points
	 * its callback at this activity and starts it, then registers the accelerometer. GPS starts
	 * even with no hike active, and the receiver cycle governs it from then on.
	 */
	void CreateIt(){
		try {
			
			ValidateRegistration();
			
			if ( null == gpshelper ) {
				gpshelper = new GPSHelper(this);
			}
			
			if ( null != gpshelper ) {
				// Reassigned on every call so a recreated activity, not an old instance, receives
				// the fixes.
				gpshelper.gpscallback = this;
				gpshelper.startUsingGPS();
			}
			
			registerSensorListener();
			
		}catch (Exception e) {
             Log.d("ces", "CreateIt: " + e.getMessage());
		}
	}
   
    @Override
    public void onStart() {
            super.onStart();
    }
 
    @Override
    public void onResume() {
            super.onResume();
            // Recreates the speech engine that onPause released; after onCreate it is already set
            // and left alone.
            if ( null == textToSpeech ) {
	            textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
	                @Override
	                public void onInit(int status) {
	                   if(status != TextToSpeech.ERROR){
	                       textToSpeech.setLanguage(Locale.ENGLISH);
	                    }
	                }
	             });
            }
    }

    /**
     * Stops the keep-alive service, GPS, sensors and receiver; gpshelper is set to null so
     * broadcasts arriving during shutdown return early in ResponseReceiver.
     */
    void DestroyIt(){
    	try{
    		   		
        	if( isFinishing() ) {
        	}
        	
    		//clean up repeating service.
    		Intent intent = new Intent(getApplicationContext(), KeepAliveService.class );
    	    intent.addCategory("CESServiceTag");
    	    stopService(intent);	
			
			//kill GPS receiver
			if ( null != gpshelper ) {
				gpshelper.stopUsingGPS();
				gpshelper = null;
			}
			
			unregisterSensorListener();
			// With the manager null, registerSensorListener does nothing until onCreate fetches it
			// again.
			mSensorManager = null;
            
            //unregister receiver here
	        if ( null != rspreceiver ) unregisterReceiver(rspreceiver);
        	
    	}catch(Exception e){
            Log.d("ces", "DestroyIt Exception" + e.getMessage());
    	}
		
    }
    
    @Override
    public void onPause() {
        // The engine is released on every pause; speakText and speakMute check for null, so speech
        // requested while paused is dropped.
        if(textToSpeech !=null){
        	textToSpeech.stop();
        	textToSpeech.shutdown();
        	textToSpeech = null; //made again in onResume
        }
    	
        super.onPause();
    }
 
    @Override
    public void onStop() {
            super.onStop();
    }
	
	/**
	 * Registers only the accelerometer at the fastest rate; bRegistered takes the return value, so
	 * a failed registration can be retried later.
	 */
	private void registerSensorListener(){
		try{
			
			if ((bRegistered == false) && (mSensorManager != null)) {
				bRegistered = mSensorManager.registerListener(this, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);			
			}
			
		}catch (Exception e) {
            Log.d("ces", "registerSensorListener: " + e.getMessage());
		}
	}
	
	private void unregisterSensorListener(){
		try{
			
			if ((bRegistered == true) && (mSensorManager != null)){
				// unregisterListener(this) removes every sensor for this listener, including the
				// magnetometer if the screen saver registered it.
				mSensorManager.unregisterListener(this);
				bRegistered = false;

			}
			
		}catch (Exception e) {
            Log.d("ces", "registerSensorListener: " + e.getMessage());
		}
	}  

	/**
	 * Updates only while the screen saver page is visible and both readings exist. The azimuth
	 * arrives in radians and is converted to degrees, so pi/2 becomes 90, and the image is rotated
	 * to the negative of that angle.
	 */
	private void AnimateCompass(long curTime){
		
		if ( nVisibleFrame == com.renvinix.csspedometer.R.id.frameScreenSaver ) {
			
			if (mGravity != null && mGeomagnetic != null) {
			    float R[] = new float[9];
			    float I[] = new float[9];
			    boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			    if (success) {
			      float orientation[] = new float[3];
			      SensorManager.getOrientation(R, orientation);
			      // orientation contains: azimuth, pitch and roll
				  float degree = orientation[0]; 
				  
				  degree = (float)(degree * 360.0 / (2.0 * Math.PI));
	      
				  // The label and animation refresh at most every 350 ms, while currentDegree
				  // changes on every reading, so the next animation starts from the latest heading
				  // rather than the last one drawn.
				  if ( (curTime - lastCompassUpdate) > 350 ) {
					  lastCompassUpdate = curTime;
					  textViewHeading.setText("Heading: " + String.format("%7.2f", degree) + " degrees");
	 				  RotateAnimation ra = new RotateAnimation(
	 		                currentDegree, 
	 		                -degree,
	 		                Animation.RELATIVE_TO_SELF, 0.5f, 
	 		                Animation.RELATIVE_TO_SELF,
	 		                0.5f);
	 		        ra.setDuration(210);
	 		        ra.setFillAfter(true);
	 		        compass.startAnimation(ra);
				  }
				  
				  currentDegree = -degree;

			    }			
			}
		}
	}

    @Override
    public void onSensorChanged(SensorEvent event) {
    	try {
    		
    		int sensor_type = event.sensor.getType();
		    long curTime = System.currentTimeMillis();
		    
		    //cache the two primary inputs (Magnetometer and Accelerometer) for the compass
		    if (sensor_type == Sensor.TYPE_MAGNETIC_FIELD){
		    	// Each magnetometer reading triggers a compass update using the accelerometer
		    	// values cached below.
		    	mGeomagnetic = event.values;
		    	AnimateCompass(curTime);
		    }
		    if (sensor_type == Sensor.TYPE_ACCELEROMETER) {
		    	
    	    	mGravity = event.values;
    	    	
    		    float x = event.values[0];
    		    float y = event.values[1];
    		    float z = event.values[2];
    
    			// only allow one update every 100ms.
    		    if ((curTime - lastUpdate) > 100) {
    		      // The first check after start has lastUpdate 0, so diffTime is the whole epoch
    		      // time and the speed is near 0, counting no step.
    		      long diffTime = (curTime - lastUpdate);
    		      lastUpdate = curTime;
    		      // Scaled change in the axis sum per millisecond: a change of 5 over 110 ms gives
    		      // 5 / 110 * 10000, about 454.5, which is a step at the default threshold of 400;
    		      // the absolute value ignores direction.
    		      float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
    		      if (speed > SHAKE_THRESHOLD ) {
    		        
    				totsteps++;
    				double stride = (totdistance * 1000) *3.28084 / totsteps ; //feet per stride
    		    	if ( stride >= 7.0 ) stride = 0.0;  //get out of range result...
    		    	textTotSteps.setText(String.format("%.1f", stride ) + "/" + Integer.valueOf(totsteps).toString() );
    		      } 
    		      
    		      //running average of the acceleration value
    		      accel_val += speed;
    		      // Every checked reading feeds the mean, whether or not it counted as a step.
    		      accel_cnt = (float)(accel_cnt + 1.0);
    		      if ( accel_cnt > 0.0) max_speed = accel_val / accel_cnt;
    		      
    		      // The previous values move only on a checked reading, so each change spans the
    		      // whole interval since the last check.
    		      last_x = x;
    		      last_y = y;
    		      last_z = z;
    		      
    		    }
		    }
		    
    	}catch (Exception e) {
             Log.d("ces", "onSensorChanged: " + e.getMessage());
		}
		
   	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
     
    /**
     * Inner receiver that drives the GPS duty cycle: each broadcast refreshes the coordinate
     * labels and bumps RspRcvrCount. Counting from 0 with GPS running, count 3 stops GPS and
     * processes the best fix, 12 restarts it, 15 stops it again, 24 restarts it and 27 stops it,
     * so GPS is on for three of every twelve broadcasts.
     */
    public class ResponseReceiver extends BroadcastReceiver {

        public static final String ACTION_RESP ="com.mamlambo.intent.action.MESSAGE_PROCESSED";
     
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	if ( null == gpshelper ) return; //prevent exceptions from occuring during close down especially from the repeating loop
        	
        	RspRcvrCount = RspRcvrCount + 1;
			
			TextView tv = (TextView)findViewById(R.id.textView2);
			
			//update current lat long info on display
			curlat = gpshelper.getLatitude();
 			curlong = gpshelper.getLongitude();
 			tv = (TextView)findViewById(R.id.txtLatitude);
			tv.setText(Double.valueOf(curlat).toString());
 			tv = (TextView)findViewById(R.id.txtLongitude);
			tv.setText(Double.valueOf(curlong).toString());
			
			if ( gpshelper.isGPSStarted() ) {
				
				//every third call: stop the GPS and process the best location collected so far
				if ( (RspRcvrCount % 3) == 0) {
					
					// Stopping first ends the collection window; only fixes gathered since the
					// last cycle compete as bestLocation.
					gpshelper.stopUsingGPS();
					
					if ( bHikeActive ) processBestLocation(); //a finished hike records no more points
					
					// Cleared after every cycle, hike or not, so each way point uses only fixes
					// from its own GPS window.
					bestLocation = null; //flush
					lastAccuracy = (float)1000.0;
					
					// Runs after processBestLocation has advanced currentpoint, which QueueAudio
					// relies on to choose when to speak.
					if ( bHikeActive ) QueueAudio(); //run only if active
					
				}
			}
			else {
				if ( !gpshelper.isGPSStarted() ) {
					//restart the GPS every twelfth call
					if ( RspRcvrCount % 12 ==0 )
						gpshelper.startUsingGPS();
				}
			}
        	
         }
     
    }

    /**
     * Called by the GPS helper for each fix and active only once a hike buffer exists. Every fix
     * updates the contact time and the accuracy in feet; fixes above GPS_THRESHOLD stop there. The
     * rest update the altitude extremes, and the most accurate becomes bestLocation for the
     * receiver to process.
     */
    public void gpsLocationChanged(Location location) {
    	
    	if ( (null != location) && (null != ceslatlng) ) {
	    	try{
			         TextView result = (TextView)findViewById(R.id.txtGPSContact);
			         Time today = new Time();
			         today.setToNow();				 
			         try{
			        	  result.setText (today.format("%m/%d %H:%M:%S"));
			         }catch(Exception e){
			             Log.d("ces", "Date parsing exception:" + e.getMessage());
			         }
			         
			         //3.28084 feet per meter...
			         double dblaccuracy = (location.getAccuracy() * 3.28084);
			         // Accuracy is in meters: 30 m is 98.4 feet and is rejected at the default of
			         // 90, while 25 m is 82 feet and is kept.
			         float accuracy = location.getAccuracy();
			         
			         result = (TextView)findViewById(R.id.txtGPSQuality);
			         result.setText( Integer.valueOf((int)dblaccuracy).toString() );
			         
			         //ignore readings less accurate than the GPS threshold (in feet)
			         if ( (accuracy * 3.28084) > GPS_THRESHOLD )
			        	 return;
			         
			         //track altitudes...
			         altitude = location.getAltitude();
			         // Extremes come only from fixes that passed the accuracy filter.
			         if ( altitude < minAltitude) minAltitude = altitude;
			         if ( altitude > maxAltitude) maxAltitude = altitude;
			         result = (TextView)findViewById(R.id.txtElevation);
			         result.setText(String.format("%.0f", minAltitude*3.28084) + "/" +
	         				 String.format("%.0f", maxAltitude*3.28084));
			         
			         // The strict comparison keeps the earlier fix when two have equal accuracy.
			         if ( accuracy < lastAccuracy ) {
			        	     lastAccuracy = accuracy;
			        	     bestLocation = location; //save
			         }
	         
	    	}catch(Exception e) {
	        	 Log.d("ces", "gpsLocationChanged exception: " + e.getMessage());
	    	}
    	}
    	else {
        	 if ( null == location )
        	    Log.d("ces", "gpsLocationChanged - location null");
        	 if ( null == ceslatlng )
        	    Log.d("ces", "gpsLocationChanged - ceslatlng null");
    	}	    
    }

    /**
     * Turns bestLocation into a way point: posts it, adds the leg from lastLocation, updates the
     * average speed, stores it at currentpoint and advances the slot. Does nothing when no fix
     * passed the filter in this cycle.
     */
    private void processBestLocation(){ //called from ResponseReceiver
		if ( null != bestLocation ) {

	    	double fdistance = 0.0;
	    	float results[] = new float[4];
	        
	        // Posted before currentpoint advances, so the request tag carries this slot's index
	        // for the reply handler.
	        boolean bPosted = PostGPSData(bestLocation);
	        
			if ( null != lastLocation ) {
				
  		        try {
			        // results[0] is the distance in meters; if the call throws, the leg counts as
			        // 0.
			        Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), 
			        		                 bestLocation.getLatitude(), bestLocation.getLongitude(), results);
			        
			        //meters to kilometers
			        fdistance = results[0] / 1000.0;
  			       
		        } catch (Exception e) {
		        	fdistance = 0;
		        }
			}
			else {
				fdistance = 0.0;
			}
			
			// Becomes the origin of the next leg, including after the first point, which added 0.
			lastLocation = bestLocation;
			
			totdistance += fdistance;
	        
			long tottime = (System.currentTimeMillis() - hikeStarted); //milliseconds
			double dtmp = tottime / 1000.0 / 60.0; //minutes
			// Kilometers per hour: 3 km over 90 minutes gives dtmp 90, then 1.5 hours, 3000 / 1.5
			// / 1000 = 2 km/h, about 1.24 mph after the next line.
			avgspeed = (totdistance * 1000.0) / (dtmp / 60.0) / 1000.0;
			avgspeed *= 0.6213712; //km/h to mph
			TextView result = (TextView)this.findViewById(R.id.textView2);
	    	result.setText(String.format("%.1f", avgspeed ) + "/"  + 
	    			String.format("%.2f", (totdistance * 0.6213712)) );
	    	
	    	result = (TextView)this.findViewById(R.id.txtSatelliteInfo);
	    	result.setText(gpshelper.getSatelittesInFix() + "/" + gpshelper.getTotalSatelittes());
	        
			ceslatlng.latitude[currentpoint] = bestLocation.getLatitude();
			ceslatlng.longitude[currentpoint]= bestLocation.getLongitude();
			ceslatlng.posted[currentpoint] = bPosted;
			// Older unposted points are retried only when this one was sent, meaning the device is
			// registered and online.
			if ( bPosted ) PostUnPostedGPSData();
			
			// Wraps at the end, so later points overwrite the oldest; with 120 slots the 121st
			// point goes to slot 0.
			currentpoint++;
			//wrap around at the end of the point buffer
			if ( currentpoint >= ceslatlng.mTotalPoints ) currentpoint = 0;
			result = (TextView)findViewById(R.id.txtGPSPoints);
			result.setText(currentpoint + " of " + ceslatlng.mTotalPoints);
			
			// The first stored point reveals the map button.
			if ( currentpoint == 1) {
				Button mapbtn = (Button)this.findViewById(R.id.btnShowMap);
				mapbtn.setVisibility(View.VISIBLE);
			}
			
    	}

	}	

	/**
	 * An empty btn1 adds no positive button; an empty btn2 becomes "OK", and that button just
	 * closes the dialog.
	 */
	public void showSettingsAlert(String title, String message, String btn1, String btn2) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
 
       // Setting Dialog Title
       alertDialog.setTitle(title);
 
       // Setting Dialog Message
       alertDialog.setMessage(message);
 
       // optional positive button, does nothing
       if (btn1.length() > 0)
           alertDialog.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
       	public void onClick(DialogInterface dialog,int which) {
          	}
           });
       
       if ( btn2.length() == 0 ) btn2 = "OK";        
       
       // on pressing cancel button
       alertDialog.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
           }  
       });
 
       // Showing Alert Message
       alertDialog.show();
	}

	private void HikeFinishedConfirmed() {
		try{
			// After the hike ends the receiver may still restart GPS on its count of 12, but no
			// points are stored because bHikeActive is false.
			gpshelper.stopUsingGPS();
			bHikeActive = false;
			((Button)findViewById(R.id.btnShowHikeLoc)).setText("Start Hike");
			TextView tv = (TextView)PedoMainActivity.this.findViewById(R.id.textHikeName);
			tv.setText(hikename + "-Done");
			((Button)findViewById(R.id.btnScrnSaver)).setVisibility(View.VISIBLE);
			
		}catch(Exception e){
             Log.d("ces", "HikeFinishedConfirmed: " + e.getMessage());
		}
		
	}
	
	public void ConfirmHikeStop() {
		try{
	    	 String title="Finish Hike", message="Are you sure you want to finish this hike?",
	    			 btn1 = "Yes", btn2 = "No";
	    	
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle(title);
	  
	        alertDialog.setMessage(message);
	  
	        if (btn1.length() > 0)
	            alertDialog.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int which) {
	        		// Only "Yes" finishes the hike; "No" just closes the dialog.
	        		HikeFinishedConfirmed();
		          	}
	            });
	        
	        if ( btn2.length() == 0 ) btn2 = "OK";        
	        
	        alertDialog.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	  
	        // Showing Alert Message
	        alertDialog.show();
					   						
		}catch(Exception e){
             Log.d("ces", "ConfirmHikeStop: " + e.getMessage());
		}
		
	}
	
	public void ConfirmResetGPS() {
		try{
	    	 String title="Reset GPS (best when performed outdoors)", message="Are you sure you want to reset the GPS cache?",
	    			 btn1 = "Yes", btn2 = "No";

	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle(title);
	  
	        alertDialog.setMessage(message);
	  
	        if (btn1.length() > 0)
	            alertDialog.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int which) {
	        		// Only "Yes" runs the helper's reset; the button handler has already checked
	        		// that the helper exists.
	        		gpshelper.ResetGPS();
	          	}
	            });
	        
	        if ( btn2.length() == 0 ) btn2 = "OK";        
	        
	        alertDialog.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	  
	        // Showing Alert Message
	        alertDialog.show();
					   						
		}catch(Exception e){
             Log.d("ces", "ConfirmHikeStop: " + e.getMessage());
		}

	}

	private void hideKeyboard() {   
	    // Check if no view has focus:
	    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 

	    // Without a focused view there is no window token, and the keyboard is left as it is.
	    View view = this.getCurrentFocus();
	    if (view != null) {  
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}

	/**
	 * Time of the back press that showed the exit hint.
	 */
	private long lastBackPressTime = 0;
	   
	/**
	 * Back is refused while a hike is active. Otherwise a second press within 4000 ms exits: a
	 * first press at time t records t, and a press at t + 2000 finds t is not earlier than t -
	 * 2000, so default handling closes the app.
	 */
	@Override
	public void onBackPressed() {
		
		if ( bHikeActive ) {
		    toast =  Toast.makeText(this, "Please Finish Hike before exiting", Toast.LENGTH_LONG);
		    toast.show();
		}

		else if (lastBackPressTime < System.currentTimeMillis() - 4000) {
		       toast = Toast.makeText(this, "Press back again to close this app", Toast.LENGTH_LONG);
		       toast.show();
		       lastBackPressTime = System.currentTimeMillis();
		} else { 
		       if (toast != null) toast.cancel();
		       super.onBackPressed();
		}
			
	}
    
    /**
     * Sends the lower-cased email, upper-cased name and device serial. True only means the request
     * was issued without an exception; the server's answer arrives later as REGISTERDEVICE in
     * processCESHttpResponse.
     */
    private boolean DoRegisterRequest(String emailAddr, String custname) {
    	boolean posted = false;
    	try{
	   		CESHttpClient httpClient = new CESHttpClient(this, "REGISTERDEVICE");
			httpClient.delegate = this;
			httpClient.execute("https://hikedata.example/venturepro/regrequest.php",
			  	  "Email",  emailAddr.toLowerCase(),
			  	  "CustName", custname.toUpperCase(),
			  	  "SerialNo", Build.SERIAL);
			posted = true;

    	}catch(Exception e){
            Log.d("ces", "DoRegisterRequest: " + e.getMessage());
    	}
    	return posted;
    	    	
    }
    
    /**
     * Validates email, then first name, then last name, stopping with an alert and focus on the
     * first failure. The name is sent as last name, comma, first name.
     */
    private boolean RegisterDevice() {

    	boolean rv = false;
    	
	    EditText ev = null;
		ev = (EditText) this.findViewById(R.id.editEmail); 
		if ( emailValidator(ev.getText().toString()) ) {
     	  
			EditText nom = (EditText)findViewById(R.id.editFirstName );
			String firstname = nom.getText().toString();
			if ( firstname.length() == 0 ) {
				showSettingsAlert("Registration", "You must enter a first name", "", "OK");
				nom.requestFocus();
				return rv;
     	  }

     	  nom = (EditText)findViewById(R.id.editLastName);
     	  String custname = nom.getText().toString();
     	  if ( custname.length() == 0 ) {
     		  showSettingsAlert("Registration", "You must enter a last name", "", "OK");
     		  nom.requestFocus();
     		  return rv;
     	  }

     	  custname += ", ";
     	  custname += firstname;

     	  rv = DoRegisterRequest(ev.getText().toString(), custname);
     	  
     	  // Once the request is sent, a CONFIRMREG check follows; the device counts as registered
     	  // only after that reply matches the serial.
     	  if ( rv ) {
     		  ValidateRegistration();
     	  }
     	  
    	}
    	else {
			showSettingsAlert("Registration", "You must enter a valid email address", "", "OK");
			ev.requestFocus();
    	}
		return rv;
    	
    }
    
    private boolean emailValidator(String email)
	{
	  Pattern pattern;
	  Matcher matcher;
	  final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	  pattern = Pattern.compile(EMAIL_PATTERN);
	  matcher = pattern.matcher(email);
	  return matcher.matches();
	}
    
	/**
	 * Sends the new hike name with the serial; the HIKEMAINT reply is ignored.
	 */
	private void PerformHikeLimitMaintenance(String sHikeName) {
    	try{
	   		CESHttpClient httpClient = new CESHttpClient(this, "HIKEMAINT");
			httpClient.delegate = this;
			httpClient.execute("https://hikedata.example/venturepro/hikemaint.php",
			  	  "HikeName",  sHikeName, "SerialNo", Build.SERIAL);
		}catch(Exception e){
            Log.d("ces", "DoRegisterRequest: " + e.getMessage());
		}
	}
	
    /*
     * processCESHttpResponse handles the responses to:
     * PostUnPostedGPSData (post unposted GPS data to server)
     * PostGPSData  (post last GPS data to server)
     * ValidateRegistration (confirm the phone is registered)
     * DoRegisterRequest (register the phone with its serial number)
     * PerformHikeLimitMaintenance
	 */
	@Override
	public void processCESHttpResponse(int retcode, String action, String output) {
		
		// Dispatches text replies by action tag. For any tag beginning "POST" (both POSTDATA and
		// POSTUNPOSTED), stripping every non-digit gives the slot, so "POSTDATA12" means slot 12,
		// and a non-200 reply marks that slot unposted again for the next retry pass.
		if ( action.equals("HIKEMAINT") ) {
		}
		else if ( action.equals("CONFIRMREG") ) {
			// The confirm endpoint returns the serial of a registered device; a match sets and
			// persists the flag and relabels the button.
			if (output.equals(Build.SERIAL)) {
				bDeviceRegistered = true;
		    
				SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("REGISTERED_DEVICE", true);
				editor.commit();
				
				((Button)findViewById(R.id.btnStartReg)).setText("Past Hike Data");
			}
		}
		else if ( action.equals("REGISTERDEVICE") ) {
			// Only a failure shows an alert; success waits for the CONFIRMREG reply to set
			// registration.
			if ( (retcode == 200) && (output.equals("Success")) ) {
			}
			else {
				showSettingsAlert("Registration", 
						"Registration failed, error code: " + retcode + ", message: " + output, "", "OK");
			}
		}
		else if ( action.startsWith("POST") ) {
			//a point the server did not take is posted again with the next one
			if ( retcode != 200 ) ceslatlng.posted[Integer.parseInt(action.replaceAll("\\D", ""))] = false;
		}
	}

	@Override
	public void processCESHttpResponse(int retcode, String action, ArrayList<String> output) {
		// List replies are used only on status 200; anything else is ignored silently.
		if ( action.equals("HIKENAMES") ) {
			if ( retcode == 200 )
				ParseViewHikes(output);
		}
		else if ( action.equals("WAYPOINTS")) {
			if ( retcode == 200 )
				ParseViewWayPoints(output);
		}
	}
		
	/**
	 * Builds a separate buffer from "lat,long" text lines, independent of the live hike buffer.
	 * Lines with fewer than two fields are skipped without advancing the index, so trailing slots
	 * can stay unfilled. It then flips the list page back to the main page and opens the map with
	 * that buffer.
	 */
	private void ParseViewWayPoints(ArrayList<String> waypoints) {
		
		//way points are stored as lat,long text lines
		CESLatLng cesll = new CESLatLng(waypoints.size());
		
		int index = 0;
		for (String s : waypoints) {
			String latlng[] = s.split(",");
			if ( (null != latlng) &&  (latlng.length > 1) ) {
				cesll.latitude[index]  = Double.valueOf(latlng[0]);
				cesll.longitude[index] = Double.valueOf(latlng[1]);
				index++;
			}
		}
				
		CESAnimator anim = new CESAnimator(findViewById(android.R.id.content),R.id.frameLayout1, R.id.frameLayout2);
		anim.flipOnVertical();
		nVisibleFrame = R.id.frameLayout2;
			
        Intent i = new Intent(getBaseContext(), CESGoogleMap.class); 
        i.putExtra("com.renvinix.csspedometer.LATLNG", cesll);
        startActivity(i); 
        
	}
	
	/**
	 * Fills the list with past hike names and flips to frameLayout1, where the ListView is;
	 * tapping an item requests that hike's way points.
	 */
	private void ParseViewHikes(ArrayList<String> hikes ) {
	       
 	   LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);    
 	   ArrayAdapter<String> adapter = new ArrayAdapter<String>(inflater.getContext(),
                                          android.R.layout.simple_list_item_1);
			       
		for (String s : hikes) {
		    adapter.add(s);
		}	
		
		//add control after processing
		final ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
				  
		CESAnimator anim = new CESAnimator(findViewById(android.R.id.content),R.id.frameLayout2, R.id.frameLayout1);
		anim.flipOnVertical();
		nVisibleFrame = R.id.frameLayout1;
	
	}
	
	private boolean PostGPSData(Location location) {
		
		boolean posted = false;

		try {
			
  		  // Returns false without sending when unregistered or offline; the caller stores the
  		  // point as unposted for a later retry.
  		  if ( !bDeviceRegistered ) return posted;
    		  
  		  // The tag carries the current slot index so a failed reply can clear that slot's posted
  		  // flag.
  		  CESHttpClient httpClient = new CESHttpClient(this, "POSTDATA" + currentpoint);
		  if ( !httpClient.isOnline() ) return posted;
			  

		  httpClient.delegate = this;
		  httpClient.execute("https://hikedata.example/gpsdata.php",
			  	  "Provider", location.getProvider(),  "Accuracy",Float.valueOf(location.getAccuracy()).toString(), "Latitude", Double.valueOf(location.getLatitude()).toString(), "Longitude", Double.valueOf(location.getLongitude()).toString(), 
		    	  "SerialNo", Build.SERIAL, "HikeName", hikename, "Distance", Double.valueOf(totdistance).toString(), 
		    	  "MinAltitude", Double.valueOf(minAltitude).toString(), 
				  "MaxAltitude", Double.valueOf(maxAltitude).toString(), "TotSteps", Integer.valueOf(totsteps).toString(), 
				  "MaxSpeed", Float.valueOf(max_speed).toString() ,
		          "DeviceModel", Build.MODEL);

		  posted = true;
		
		}catch (Exception e) {
             Log.d("ces", "PostGPSData: " + e.getMessage());
		}
		
		return posted;  			 

	}
	
    /**
     * Scans every slot and resends those not yet posted whose coordinates are not both zero, using
     * provider "NA", accuracy "0" and the current hike totals.
     */
    private void PostUnPostedGPSData(){
    	
    	try{
        		
    		for (int x = 0; x < ceslatlng.mTotalPoints; x++ ) {
    		
	    		CESHttpClient httpClient = new CESHttpClient(this, "POSTUNPOSTED" + x);
	    		httpClient.delegate = this;
	    		
	    		//skip points already posted and points without coordinates
	    		if ( !ceslatlng.posted[x] &&  ((ceslatlng.latitude[x] !=0) || (ceslatlng.longitude[x] !=0)) ) {
	 			  httpClient.execute("https://hikedata.example/gpsdata.php",
	 			  	  "Provider", "NA",  "Accuracy","0", "Latitude", Double.valueOf(ceslatlng.latitude[x]).toString(), "Longitude", Double.valueOf(ceslatlng.longitude[x]).toString(), 
	 			  	  "SerialNo", Build.SERIAL, "HikeName", hikename, "Distance", Double.valueOf(totdistance).toString(), 
	 			  	  "MinAltitude", Double.valueOf(minAltitude).toString(), 
					  "MaxAltitude", Double.valueOf(maxAltitude).toString(), "TotSteps", Integer.valueOf(totsteps).toString(), 
					  "MaxSpeed", Float.valueOf(max_speed).toString() ,
					  "DeviceModel", Build.MODEL);
	 			  
	 			  // Marked posted as soon as it is sent; a non-200 reply tagged with this index
	 			  // clears the flag again.
	 			  ceslatlng.posted[x] = true;
	    		}
    		}
    		
    		
    	}catch(Exception e){
             Log.d("ces", "PostUnPostedGPSData: " + e.getMessage());    		
    	}
    }
    
   /*
     * Request the way points of a past hike.
     */
	private boolean GetHistWayPoints(String hikeInfo) {
    	boolean posted = false;
    	try{
	   		CESHttpClient httpClient = new CESHttpClient(this, "WAYPOINTS");
	 		// Uses the text before the first non-word character as the hike name, so an item "ABC
	 		// 12" sends "ABC".
	 		String sHikeName = hikeInfo.split("\\W")[0];
	 		httpClient.delegate = this;
	 		httpClient.execute("https://hikedata.example/venturepro/gethikedata.php",
		  	  "SerialNo", Build.SERIAL, "QueryType", "WAYPOINTS", "HikeName", sHikeName);
	 			
	 		posted = true;

    	}catch(Exception e){
             Log.d("ces", "DoRegisterRequest: " + e.getMessage());
    	}
    	return posted;
				
	}
    
   /*
     * Request the names of past hikes.
     */
	private boolean GetHikeNames() {
    	// The names come back as HIKENAMES and are shown by ParseViewHikes.
    	boolean posted = false;
    	try{
	   		CESHttpClient httpClient = new CESHttpClient(this, "HIKENAMES");
	 		httpClient.delegate = this;
	 		httpClient.execute("https://hikedata.example/venturepro/gethikedata.php",
		  	  "SerialNo", Build.SERIAL, "QueryType", "HIKENAMES");
	 			
	 		posted = true;

    	}catch(Exception e){
             Log.d("ces", "DoRegisterRequest: " + e.getMessage());
    	}
    	return posted;
		
	}
    
   /*
     * Validate phone registration with the server.
     */
	private boolean ValidateRegistration() {
    	boolean result = true;
    	boolean posted = false;
		
		try{
			// An already registered device only gets its button relabeled and returns true with no
			// request; otherwise a confirm request is sent and the result says whether it went
			// out.
			if ( bDeviceRegistered ) {
				((Button)findViewById(R.id.btnStartReg)).setText("Past Hikes");
				return result;
			}
			  
	   		CESHttpClient httpClient = new CESHttpClient(this, "CONFIRMREG");
	 		httpClient.delegate = this;
	 		httpClient.execute("https://hikedata.example/venturepro/regconfirm.php",
	 				"SerialNo", Build.SERIAL);
	
	 		posted = true;

		}catch(Exception e){
             Log.d("ces", "DoRegisterRequest: " + e.getMessage());
		}
		result = posted;
		
		return result;	
		
	}
 
    /**
     * Accepts only ASCII codes 48 to 57, 65 to 90 and 97 to 122 (digits and letters) and returns
     * true at the first other character, so "TRAIL 2" fails on the space (32); an empty string
     * returns false.
     */
    private boolean BadHikeName(String strHike) {
    	//only letters and digits are allowed
    	boolean result = true;
    	char buffer[] = new char[strHike.length()];
    	strHike.getChars(0, strHike.length(), buffer, 0);
    	for(int x = 0; x < strHike.length(); x++) {
    		if ( (buffer[x] > 47) && (buffer[x] < 58) ) continue; //[0-9]
    		else if ( (buffer[x] > 64) && (buffer[x] < 91) ) continue; //[A-Z]
    		else if ( (buffer[x] > 96) && (buffer[x] < 123) ) continue; //[a-z]
    		else return result;
    	}
    	result = false;
    	return result;
    }

	private void QueueAudio() {
		if ( bMuted )  return; //exit if no audio preferred
		
		// currentpoint was already advanced, so points 1, 3, 5 speak and 2, 4 skip; after a wrap
		// to 0, Java's remainder gives -1, which also speaks.
		if ( (currentpoint-1) % 2 > 0 ) return; //report only on every other point
		
		String txtAudio = Integer.toString(currentpoint);
        // The five phrases are queued with QUEUE_ADD and play in order after anything already
        // queued.
        speakText("Number of way points collected " + txtAudio );
		
        txtAudio = String.format("%.1f", totdistance * 0.6213712 );
        speakText(" Total Distance "+txtAudio + " miles");
		
        txtAudio = String.format("%.1f", avgspeed);
        speakText(" Average speed "+txtAudio + " miles per hour");
		
        txtAudio = Integer.toString(totsteps);
        speakText(" Total Steps "+ txtAudio);

        txtAudio = String.format("%.1f", altitude*3.28084 );
        speakText(" Current Altitude "+ txtAudio + " feet");
        
	}
	
	private void speakMute() {
		// QUEUE_FLUSH drops everything queued and plays a blank, which silences speech at once.
		if ( null != textToSpeech ) textToSpeech.speak(" ", TextToSpeech.QUEUE_FLUSH, null);
	}
	
	private void speakText(String textToSpeak) {
        // Skipped when the engine is null, for example between onPause and onResume.
        if ( null != textToSpeech ) textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null);
	}
	
}
