/*
 * Draws a compass or wind-rose bitmap rotated to the heading it is given, plus a dot that moves
 * with tilt like a bubble level. initialize chooses one of eight drawables from a stored
 * preference, the screen size class and the density. onMeasure records the size handed down by the
 * parent. updateNordmagnetic stores the heading and tilt offsets and invalidates, and onDraw turns
 * them into a rotation about the bitmap centre and a circle offset from the view centre. The size,
 * matrix and bitmap are static, so every instance shares them and the last one created or measured
 * sets them.
 */
package it.guido.android.pr02.alberigps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class RosaVentiPictoricView extends View 
{
	/**
	 * Static, so shared by every instance. Set in onMeasure and read in onDraw to find the view
	 * centre.
	 */
	private static int  		parentWidth  = 0;
	private static int  		parentHeight = 0;
	private static Matrix 		matrix = null;

	/**
	 * Static as well, so each initialize call replaces the art for all instances.
	 */
	private static Bitmap 		bitmapBussolaRosaventi = null;

	private DisplayMetrics 		metrics;
	private float 				density;
	private boolean 			isRosaventi;
	private SharedPreferences 	prefs;
	
	private static final Paint 	paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Half the bitmap's size. It serves as the rotation pivot and to centre the art in the view.
	 */
	private  int    bitmapX;           // Bitmap center X coordinate
	private  int    bitmapY;           // Bitmap center Y coordinate
	
	// Compass rotation and bubble inclinometer offsets
	private float nordDegrees;
	/**
	 * Tilt offsets in pixels, three per degree. Positive pitch moves the dot down and positive
	 * roll moves it left.
	 */
	private float pitchScost;
	private float rollScost;
	
	// Constructor -------------------------------------------------------------------------------
	public RosaVentiPictoricView(Context context) 
	{
		super(context);
		initialize();
	}

	public RosaVentiPictoricView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize();
	}

	// Reads Rosaventi ON or Bussola ON from prefs and loads the bitmap for the screen size
	private void initialize() 
	{
		// The "isRosaventi" preference defaults to false, so the compass art is used unless that
		// preference is set.
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		matrix = new Matrix();
		
		// Read preferences data // load Rosaventi ON or Bussola ON
		isRosaventi = prefs.getBoolean("isRosaventi", false);
		
	    // Screen-size values share bits: large is 3, which contains small (1) and normal (2). A
	    // large screen therefore passes the first three tests and the last match wins. "Long" is
	    // then appended, so a large long screen gives "LargeLong".
	    String tipoSchermo="";
	    int screenLayout = getResources().getConfiguration().screenLayout;
	    if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL)
	    	tipoSchermo = "Small";
	    if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
	    	tipoSchermo = "Normal";
	    if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE)
	    	tipoSchermo = "Large";
	    if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
	    	tipoSchermo = "ExtraLarge";
	    if ((screenLayout & Configuration.SCREENLAYOUT_LONG_YES) == Configuration.SCREENLAYOUT_LONG_YES)
	    	tipoSchermo += "Long";

		
		metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		
	    
	    // Extra-large screens get 700-pixel art. Large screens with density under 1.5, and any
	    // large long screen, get 525. Normal or dense large screens get 300. Anything else, such
	    // as small or undefined sizes or "SmallLong", gets 250.
	    if(tipoSchermo.equals("ExtraLarge") || tipoSchermo.equals("ExtraLargeLong"))	
	    {
		  if (isRosaventi) 
	      {
			  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.rosaventi700);
	      }
		  else
		  {
			  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.bussola700);
		  }

	    }
	    
  	    else if((tipoSchermo.equals("Large") &&  density < 1.5 ) || tipoSchermo.equals("LargeLong"))
	    {
			  if (isRosaventi) 
		      {
				  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.rosaventi525);
		      }
			  else
			  {
				  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.bussola525);
			  }

	    }
	    
	    else if(tipoSchermo.equals("Normal") ||  tipoSchermo.equals("NormalLong") || (tipoSchermo.equals("Large") &&  density >= 1.5)  ) 
	    {
			  if (isRosaventi) 
		      {		
				  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.rosaventi300);
		      }
			  else
			  {
				  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.bussola300);
			  }
	    }
	    
	    
	    else 
	    {
			  if (isRosaventi) 
		      {		
				  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.rosaventi250);
		      }
			  else
			  {
				  bitmapBussolaRosaventi = BitmapFactory.decodeResource(getResources(), R.drawable.bussola250);
			  }
	    }
	    
		bitmapX = bitmapBussolaRosaventi.getWidth() / 2;
		bitmapY = bitmapBussolaRosaventi.getHeight() / 2;
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The offered sizes are taken as they are, whatever the spec mode, so the view fills
		// whatever the parent gives.
		parentWidth  = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		if (canvas == null) 
		{
			throw new NullPointerException();
		}

		int parentX = (parentWidth / 2);
		int parentY = (parentHeight / 2);
		// Top-left corner that centres the bitmap in the view. For example, a 480-wide view with
		// 300-pixel art gives 240 - 150 = 90.
		int leftX = parentX - bitmapX;
		int topY = parentY - bitmapY;
		
		// The heading is negated so the art turns against it and the drawn north keeps pointing to
		// magnetic north. The int cast drops any fraction.
		int rotation = (int) -nordDegrees;

		matrix.reset();
		// Rotating about the bitmap centre before translating keeps the turned art centred in the
		// view.
		matrix.setRotate(rotation, bitmapX, bitmapY);
		matrix.postTranslate(leftX, topY);
		
		canvas.drawBitmap(bitmapBussolaRosaventi, matrix, paint);
		
		
		paint.setAntiAlias(true); //set a smooth circle
		   if (isRosaventi) 
		   {
			   paint.setColor(0xFF8B7803);
			}
			else
			{
				paint.setColor(0xFF00FF00);
			}   
		
		// The dot's radius is a tenth of half the bitmap width, which is 15 pixels for 300-pixel
		// art. A 10° pitch moves it 30 pixels down.
		canvas.drawCircle(parentX+rollScost, parentY+pitchScost, bitmapX / 10 , paint);
	}

	/**
	 * Stores the heading in degrees and turns the tilt into pixel offsets. invalidate then
	 * schedules onDraw, which reads them.
	 */
	public void updateNordmagnetic(float nord, float pitch, float roll)
	{
		nordDegrees = nord;
		pitchScost = pitch * 3;
		rollScost = -roll * 3;
		invalidate();
	}
}
