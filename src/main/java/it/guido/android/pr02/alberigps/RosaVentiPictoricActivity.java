/*
 * Shows a compass screen that turns sensor readings into a heading in degrees, a wind name in the
 * header and a rotation of the compass view. On API levels below levelSO it uses the first
 * orientation sensor through mySensorEventListener, which passes values[0] straight to the view
 * with zero tilt. Otherwise onSensorChanged combines the latest accelerometer and magnetometer
 * readings into a rotation matrix and then into orientation angles. Those two sensors are
 * registered in onResume and removed in onPause, while the orientation listener is removed in
 * onDestroy. The header and the view change only when the rounded heading moves more than one
 * degree from the last drawn value, kept in myOldAzi.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class RosaVentiPictoricActivity extends Activity implements SensorEventListener
{
	private SensorManager 		mSensorManager;	
	Sensor accelerometer;
	Sensor magnetometer;
	/**
	 * Latest accelerometer and magnetometer value arrays. Both must be non-null before any heading
	 * is computed, so nothing is drawn until each sensor has reported once.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	Float azimut;
	Float pitch;
	Float roll;
	
	private boolean 			sersorrunning;

	private TextView			testata;			// wind direction TextView
	private TextView 			txtDirection;		// compass info TextView
	private TextView 			txtRawData;			// compass info TextView

	private RosaVentiPictoricView 	myCompassView;		// compassView
	
	float myAzimut;
	float myPitch;
	float myRoll;
	int myAzi=0;
	/**
	 * Heading in whole degrees last sent to the view. It starts at 0, so a first reading of -1, 0
	 * or 1 does not redraw, which matches the north header set in onCreate.
	 */
	int myOldAzi = 0;
	int myAziDiff = 0;
// -------------------------------------------------------------------------------
	private int levelSO = 8;		// API levels below this use the orientation sensor

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{

        
		super.onCreate(savedInstanceState);
		
         
		setContentView(R.layout.rosa_venti);

		testata = ((TextView) findViewById(R.id.testataView));
		testata.setText(Html.fromHtml("Esposizione")); 
		// The header starts on north, the sector for headings -22 to 21, until the first redraw
		// replaces it.
		testata.setText(Html.fromHtml("Esposizione<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; N Tramontana</font></small></small>"));
 
		txtRawData = (TextView) findViewById(R.id.txt_info);
		txtDirection = (TextView) findViewById(R.id.txt_direction);
		
		txtRawData.setText("Bussola");
		txtDirection.setText("");
		
		// Get SensorManager and Compass View
		myCompassView = (RosaVentiPictoricView) findViewById(R.id.mycompassview);
		
		// Older API levels: use the orientation sensor
		if(Build.VERSION.SDK_INT < levelSO)
		{

		    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		    List<Sensor> mySensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		
		    // Use first orientation sensor in the list, if any
		    if (mySensors.size() > 0) 
		    {
		    	// The listener is registered here and not in onResume, and onPause removes only
		    	// this activity, so it stays registered until onDestroy.
		    	mSensorManager.registerListener(mySensorEventListener,
		    			mySensors.get(0),
		    			SensorManager.SENSOR_DELAY_NORMAL);
		    	sersorrunning = true;
		    } 
		    else 
		    {
		        sersorrunning = false;
		        // Without an orientation sensor the screen closes at once, and sersorrunning stays
		        // false so onDestroy skips unregistering.
		        this.finish();		        
			}
		}
		else					// Newer API levels: accelerometer and magnetometer
		{
			
			
			  mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			  // Both sensors are only looked up here; onResume registers them.
			  accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			  magnetometer  = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	
		}
    }

	
	
// Compass Sensor Listener method---------------------------------------------------
	/* register this activity as listener for the accelerometer and magnetometer
	*/
	@Override
	protected void onResume() {
	    super.onResume();
	    // Both sensors feed the same onSensorChanged, which tells their events apart by sensor
	    // type.
	    mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	    mSensorManager.registerListener(this, magnetometer,  SensorManager.SENSOR_DELAY_UI);
	}
	
	/* unregisters this activity from the SensorManager.
	 */
	@Override
	protected void onPause() {
	    super.onPause();

	    // Removes this activity from every sensor it was registered for, including both the
	    // accelerometer and the magnetometer.
	    mSensorManager.unregisterListener(this);
	}

	
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  if(Build.VERSION.SDK_INT < levelSO && sersorrunning)
	  {mSensorManager.unregisterListener(mySensorEventListener);}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		// Do something here if sensor accuracy changes.
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
	    {
	    	// The latest array of each sensor is kept, so a reading from either one recomputes the
	    	// heading with the other's last value.
	    	mGravity = event.values;
	    }
	    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) 
	    {
	    	mGeomagnetic = event.values;
	    }
	    
	    if (mGravity != null && mGeomagnetic != null) 
	    {
	      float R[] = new float[9];
	      float I[] = new float[9];
	        // getRotationMatrix returns false when it cannot build a matrix from the two vectors;
	        // in that case the event changes nothing on screen.
	        boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
	        
		   
	        
	        if (success)
	        {
	          float orientation[] = new float[3];
	          SensorManager.getOrientation(R, orientation);
	          /* 
	          * orientation contains: azimut, pitch and roll(inclinazione)
	          */
	            azimut = orientation[0];
	            // getOrientation fills radians: azimuth in -π..π with 0 at magnetic north, then
	            // pitch and roll.
	            pitch  = orientation[1];
	            roll   = orientation[2];
	            
				// The heading is rounded to whole degrees, so myAzi runs from -180 to 180. For
				// example, an azimuth of 1.2 rad is 68.75°, which rounds to 69.
				myAzimut = Math.round(Math.toDegrees(azimut));
				
				myAzi = (int)myAzimut;
	            
				myPitch = Math.round(Math.toDegrees(pitch));
				
	            myRoll =  Math.round(Math.toDegrees(roll));
	        
	        
	      
	        
	        
	        // Compares the headings, so a change from 30 to 33 or from 10 to -10 redraws and one
	        // from 30 to 31 does not.
	        if ((Math.abs(myOldAzi - myAzi) > 1))	// changed by more than 1 degree
	        {
	          myAziDiff = myOldAzi - myAzi;	
	          myOldAzi = myAzi;
		      // The header names the sector of the new heading. For example, 69 falls in 67..111,
		      // which gives "E Levante".
		      testata.setText(Html.fromHtml("Esposizione<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; " 
	        			+ directionWind(myAzi) + "</font></small></small>"));		      
				
	          // The view gets the rounded heading but the unrounded tilt in degrees, which it
	          // scales by 3 to place the bubble.
	          myCompassView.updateNordmagnetic(myAzi, (float)Math.toDegrees(pitch),(float)Math.toDegrees(roll));
	        }
	        
	        
	        // The readout follows every reading, tilts included.
				String outMsg = String.format( Locale.getDefault()
						, "N magn.: %.0f<br />Incl.front.: %.0f<br />Incl.lat.: %.0f" 
						, myAzimut
						, myPitch
						, myRoll
						);
				
			    txtDirection.setText(Html.fromHtml("<b>" + outMsg + "</b>"));
	        }
	    }
	}
	
	
	

// -------------------------------------------------------------------------------  	
    // ******************* Compass Sensor Listener method *******************************//
	private SensorEventListener mySensorEventListener = new SensorEventListener() 
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			// Do something here if sensor accuracy changes.
		}

		// Here values[0] is already a heading in degrees. It is drawn on every event with pitch
		// and roll at zero, so the bubble stays centred and the header keeps its wind name
		// unchanged.
		public void onSensorChanged(SensorEvent event) 
		{
	    	txtDirection.setText("");
    	    String outMsg = String.format( Locale.getDefault()
    									, "N magn.: %.0f", event.values[0]);				
			txtDirection.setText(Html.fromHtml("<b>" + outMsg + "</b>"));
			
			// Update compass view
			myCompassView.updateNordmagnetic(event.values[0], (float)Math.toDegrees(0), (float)Math.toDegrees(0));
		
		}
		
    };
	// ************************************************************************ //
    
    
    
    // This method returns the wind direction identification from the azimuth direction from the compass
    private String directionWind(int azmu) 
    {
            // Maps a heading in -180..180 to one of eight 45° sectors, with the lower bound
            // included. The tests run in order, and the south test covers both ends of the range
            // (157 and up, below -157). Every int matches one of the tests. For example, -30 fails
            // every test up to south, then fails southwest (-157..-113) and west (-112..-68), and
            // lands in "NW Maestrale".
            String direction;

            if (azmu >= -22 && azmu < 22) 
            {
                    direction = "N Tramontana";
            } 
            else if (azmu >= 22 && azmu < 67) 
            {
                    direction = "NE Grecale";
            } 
            else if (azmu >= 67 && azmu < 112) 
            {
                    direction = "E Levante";
            } 
            else if (azmu >= 112 && azmu < 157) 
            {
                    direction =  "SE Scirocco";
            } 
            else if (azmu >= 157 || azmu < -157) 
            {
                    direction = "S Ostro";
            } 
            else if (azmu >= -157 && azmu < -112) 
            {
                    direction = "SW Libeccio";
            } 
            else if (azmu >= -112 && azmu < -67) 
            {
                    direction = "W Ponente";
            } 
            else if (azmu >= -67 && azmu < -22) 
            {
                    direction = "NW Maestrale";
            } 
            else 
            {
                    direction = "";
            }

            return (direction);
    }
}
