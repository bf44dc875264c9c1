/*
 * Takes one photo with the system camera and returns where it was saved to the caller. onCreate
 * builds MediaStore metadata with a timestamped title, adding latitude and longitude when the
 * caller's coordinates are in range. It inserts a row to get an output Uri, falling back to a file
 * on external storage, and starts the capture intent at once. The OK button, the Back key and the
 * camera's result each finish with RESULT_OK and put the Uri string under "Value3" when one is
 * still held. A cancelled capture clears the Uri first, so no "Value3" is sent.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScattoActivity extends Activity 
{
	private TextView outputView;
	private TextView testataView;
	private Button ritorno;

	/**
	 * Request code that onActivityResult matches to recognise the camera's return.
	 */
	private static final int REQUEST_FOTO  = 2;
	
	private static int ACC_MAX = 9999;
	private static int CAMP_MAX = 50;
	private static int HEIGHT_MAX = 250;
	double timestamp;
	double latitudine;
	double longitudine;
	double accuracy;
	int hdop;
	double altitudine;
	int nCamp;
	double accOld;
	long millisecPause;
	long distanSegnal;
	int maxCamp;

	private Bitmap bitmap;
	private ImageView imageView;
	private Uri imageUri;
	
	
	public ScattoActivity() 
	{	
	  maxCamp = CAMP_MAX;
	  accOld = ACC_MAX;
	  millisecPause = 1 * 1000L;
	  distanSegnal  = 0L;
	}


	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.locator_photo);

		
		testataView = (TextView) findViewById(R.id.testataView);
		testataView.setText(Html.fromHtml("Foto"));

		outputView = (TextView) findViewById(R.id.outputView);
		ritorno = (Button) findViewById(R.id.ritorno);

		imageView = (ImageView) findViewById(R.id.result);
		imageView.setVisibility(View.GONE);

		ritorno.setText("OK");
		
		
		nCamp = 0;

		
		// The title is built from the current time down to milliseconds, with the "NATURA_"
		// prefix.
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS",Locale.ITALIAN);
		String filename = "NATURA_"+ timeStampFormat.format(new Date());
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Natura");
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		// The caller's position, as "Value1" and "Value2"; the photo is tagged only when it is known.
		latitudine = getIntent().getDoubleExtra("Value1", 360.0);
		longitudine = getIntent().getDoubleExtra("Value2", 360.0);
		// A missing extra keeps the 360 default, which is outside both ranges, so no coordinates
		// are stored. A position such as 45.07, 7.68 passes and is stored.
		if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180) {
			values.put(MediaStore.Images.ImageColumns.LATITUDE, latitudine);
			values.put(MediaStore.Images.ImageColumns.LONGITUDE, longitudine);
		}
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Immmagine Natura da App");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		
		
		try
		{		
		    ContentResolver cr = getContentResolver();
			// insert returns the content Uri that the camera will write into. The two catches
			// below handle a store that refuses the insert.
			imageUri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			
		}
		catch(UnsupportedOperationException e)
		{
			Toast.makeText(getBaseContext(), "Memoria esterna non disponibile"	, Toast.LENGTH_LONG).show();
			// The return stops onCreate, so the camera is not launched after finish.
			ScattoActivity.this.finish();						
			return;
		}
		
		catch(IllegalStateException e)
		{
			// Fall back to a file on external storage
			
            File file = new File(Environment.getExternalStorageDirectory(), filename + ".jpg");
            try {
                if (!file.exists())
                    file.createNewFile();
            } catch (IOException e1) {
                Toast.makeText(getBaseContext(), "Impossibile creare file immagine"	, Toast.LENGTH_LONG).show();
            }
            // The Uri is set even if creating the file failed, so the camera is still started with
            // it.
            imageUri = Uri.fromFile(file);
		}

		// Autofire camera
		try 
		{
			// Use Standard Camera
			Intent inttPhoto = new Intent( MediaStore.ACTION_IMAGE_CAPTURE ); 
			// With EXTRA_OUTPUT the camera saves the image to imageUri, so onActivityResult never
			// reads the returned Intent.
			inttPhoto.putExtra( MediaStore.EXTRA_OUTPUT, imageUri); // Uri of full save
			startActivityForResult(inttPhoto, REQUEST_FOTO);
		} 
		catch (ActivityNotFoundException e) 
		{
			Toast.makeText(getBaseContext(), "Smartphone non supportato"	, Toast.LENGTH_LONG).show();
			ScattoActivity.this.finish();
		}		

		
		
		
		// The OK button returns the Uri as a string under "Value3" and clears the held references
		// before finishing. Back and the camera result run the same steps.
		ritorno.setOnClickListener(new View.OnClickListener() 
		{
						public void onClick(View v) 
						{
							Intent i = new Intent();
							if (imageUri != null)
							{i.putExtra("Value3", imageUri.toString()); }	// passa il path delle foto scattate
						
							setResult(RESULT_OK, i);

							bitmap = null;
							imageView.setImageBitmap(null);
							imageUri = null;

							ScattoActivity.this.finish();
						}
		});
	}
	
	
	
	// Onkey  Back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

	    boolean retValue = false;

	    switch (keyCode) 
	    {

	        case KeyEvent.KEYCODE_BACK:
				{
		
					Intent i = new Intent();
					if (imageUri != null)
					{i.putExtra("Value3", imageUri.toString()); }	// passa il path delle foto scattate
				
					setResult(RESULT_OK, i);

					bitmap = null;
					imageView.setImageBitmap(null);
					imageUri = null;

					ScattoActivity.this.finish();
		
		    		// Returning true consumes the key, so the platform's own Back handling does
		    		// not also run.
		    		retValue = true;
				}
	        	break;
	        default:
	        	retValue = super.onKeyDown(keyCode, event);
				break;
	    }
	    
	    return retValue;
	}

	
	
	
	// Camera return
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) 
		{

		  case REQUEST_FOTO:
		  {
				// A cancelled or failed capture clears the Uri, so the caller gets no "Value3".
				// This message is set just before the screen closes.
				if (resultCode != RESULT_OK) 
				{
					outputView.setText(Html.fromHtml("<br ><br /><font color =\"#ff0000\"><b>Nessuna immagine salvata</b><br ><br /></font>"));
					imageUri = null;
				}

				
				Intent i = new Intent();
				if (imageUri != null)
				{i.putExtra("Value3", imageUri.toString()); }	// passa il path delle foto scattate
				
				// RESULT_OK is sent even after a cancel. The caller can only tell the two cases
				// apart by whether "Value3" is present.
				setResult(RESULT_OK, i);

				bitmap = null;
				imageView.setImageBitmap(null);
				imageUri = null;

				ScattoActivity.this.finish();
				
		  	}
		  	break;
		  
		  default: 
		  break;
	    }
	  
	}

	/** This Android Activity life cycle ------------------------------------------------------------------------------*/
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/** -----------------------------------------------------------------------------------------------------*/
}
