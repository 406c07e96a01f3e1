/*
 * Live wallpaper whose engine paints a beer glass: background, rising bubbles, a foam layer tilted
 * with device roll, a foreground overlay, fading fingerprints where a finger lifted, and growing
 * drops. drawFrame renders one frame and reposts itself through the Handler at SETTINGS_FPS while
 * visible. The orientation listener writes the roll angles that bubbles, drops and foam read.
 * Preferences or the battery receiver set the fill level, which drawFrame turns into Offset, the
 * liquid surface height. Sensors and the receiver are registered when the wallpaper becomes
 * visible and released when it is hidden or destroyed.
 */
package com.dorsarel.beer_livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Wallpaper extends WallpaperService {
	
	public static final String SHARED_PREFS_NAME="wallpaper_settings";

    @Override
	public void onCreate(){
		super.onCreate();
		// Kept so RegisterSensors can unregister the battery receiver through it.
		context=this;
	}
    public Context context;

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	
	class WallpaperEngine extends Engine implements OnSharedPreferenceChangeListener{
		
		/**
		 * Bound to the thread that builds the engine; every frame after the first runs through it.
		 */
		private final Handler mHandler = new Handler();
	    private final Paint mPaint = new Paint();
	    private boolean mVisible;
	    public float mCenterX;
	    public float mCenterY;
	    public float mWidth;
	    public float mHeight;
	    private float xOffset = 0;
		private float yOffset = 0;
		/**
		 * -1 means no touch is waiting to become a fingerprint.
		 */
		private float mTouchX=-1;
		private float mTouchY=-1;

        public float headingAngle = 0f;
        public float pitchAngle = 0f;
        public float rollAngle = 0f;
        /**
         * rollAngle1 and rollAngle2 keep the two previous readings for smoothing in drawFrame.
         */
        public float rollAngle1 = 0f;
        public float rollAngle2;
		
		public float angle=0;

	    public boolean IsSensorRegistered = false; 
		Bitmap background,foreground,foam,fingerprintImage;
	    public Matrix matrix = new Matrix();
	    Paint paint = new Paint();
	    
	    public float SETTINGS_FPS = 30;
	    public boolean SETTINGS_IsSensorEnabled = true;
	    public boolean SETTINGS_IsBatteryIndicator = true;
	    public int SETTINGS_LEVEL = 100;
	    public boolean SETTINGS_ShowFingerPrints = true;
	    public boolean SETTINGS_Drops = true;
	    
		WallpaperEngine() {

			// mPrefs and sm are field initializers, so they are already set before this
			// constructor body runs.
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// A null key just reloads every setting once.
			onSharedPreferenceChanged(mPrefs, null);
	    	paint.setFilterBitmap(true);
			// mWidth and mHeight are still 0 here, so particles get real bounds only in
			// onSurfaceChanged.
			GenerateBubblesAndDrops();
			
			}
		
		public void SetGraphics(){
			// Scales the images to the default display's width.
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			float width = display.getWidth();
			UpdateGraphics(width);
		}
		
		public void UpdateGraphics(float width){
			background = LoadImage(getResources(),R.drawable.beer,width);
			foreground = LoadImage(getResources(),R.drawable.beeroverlay,width);
		    foam = LoadImage(getResources(),R.drawable.foam,width);
			fingerprintImage = LoadImage(getResources(),R.drawable.fingerprint,width);
		}
		
		// scales the resource by the ratio of the given width to the reference image width
		public Bitmap LoadImage(Resources res,int ResourceId, float width){
			Bitmap resize;
			// The reference image is decoded only for its width. Example: width 1080 against a
			// 540-wide reference gives aw 2, doubling every image.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.reference);
			float aw = width/bitmap.getWidth();
			bitmap.recycle();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeResource(res,ResourceId,options);
	        // At a ratio of exactly 1, the decoded bitmap is returned without a copy.
	        if (aw!=1){
	        	resize = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*aw), (int)(bitmap.getHeight()*aw), true);
	        }
	        else resize = bitmap;
	        return resize;
		}
        public Vector<Bubbles> bubbles;
	    public int numBubbles = 250;
		public int numDrops = 4;
	    
	    public void GenerateBubblesAndDrops(){
	      bubbles = new Vector<Bubbles>();
	      // Every bubble shares this one decoded bitmap and makes its own scaled copy.
	      Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
	      for (int x = 0; x < numBubbles; x++) {
	    	Bubbles bubble = new Bubbles(this, pic);
			bubble.CanRotate=false;
	    	bubbles.add(bubble);
	    	}
	      drops = new Vector<Drops>();
	      pic = BitmapFactory.decodeResource(getResources(), R.drawable.drop);
	      for (int x = 0; x < numDrops; x++) {
		    	Drops drop = new Drops(this, pic);
				drop.CanRotate=false;
		    	drops.add(drop);
		    	}
	      	
		}
		public Vector<Drops> drops;
		public Vector<Fingerprints> fingerprints = new Vector<Fingerprints>();
		/**
		 * Faded fingerprints are collected here and removed after the loop, so the list is not
		 * changed while it is being walked.
		 */
		public Vector<Fingerprints> fingerprintsRemove = new Vector<Fingerprints>();
	    @Override
	    public void onSharedPreferenceChanged(
	    		SharedPreferences prefs, String key) {
	    	SETTINGS_IsSensorEnabled = prefs.getBoolean("is_sensor_enabled", true);
	    	SETTINGS_IsBatteryIndicator = prefs.getBoolean("is_battery_indicator", true);
	    	SETTINGS_LEVEL = prefs.getInt("level", 90);
	    	// The stored flag is inverted, and drawFrame uses the battery level only when this
	    	// field is true.
	    	SETTINGS_IsBatteryIndicator = !SETTINGS_IsBatteryIndicator;
	    	SETTINGS_ShowFingerPrints = prefs.getBoolean("show_fingerprints", true);
	    	SETTINGS_Drops = prefs.getBoolean("show_drops", true);
	    }
	    
	    private final Runnable mDrawWallpaper = new Runnable() {
	        public void run() {
	            drawFrame();
	        }
	    };
	    
	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        setTouchEventsEnabled(true);
	        
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // The pending frame is cancelled first so no draw runs on recycled bitmaps.
	        mHandler.removeCallbacks(mDrawWallpaper);
	        RegisterSensors(false);
	        background.recycle();foreground.recycle();foam.recycle();
	        fingerprintImage.recycle();
	        System.gc();
	    }
	    
	    @Override
	    public void onVisibilityChanged(boolean visible) {
	        mVisible = visible;
	        if (visible) {
	            // mVisible is already true, so this frame schedules the next one.
	            drawFrame();
	            RegisterSensors(true);
	        } else {
	            mHandler.removeCallbacks(mDrawWallpaper);	            
	            RegisterSensors(false);
	        }
	    }
	    
	    public SensorManager sm=(SensorManager) getSystemService(SENSOR_SERVICE);
	    private SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    
	   
	    private final SensorEventListener myOrientationListener
		   = new SensorEventListener(){
		 public void onAccuracyChanged(Sensor sensor, int accuracy) {
		 }
		 public void onSensorChanged(SensorEvent event) {
		  if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			  	// Shifts the history before the new reading overwrites rollAngle.
			  	rollAngle2 = rollAngle1;
			  	rollAngle1 = rollAngle;
			    headingAngle = event.values[0];
			    pitchAngle = event.values[1];
			    // For the orientation sensor, values[2] is roll in degrees.
			    rollAngle = event.values[2];
		  }
		 }
	};
	   
	/**
	 * Pixel height of the liquid surface: level 90 on an 800-pixel surface gives 80.
	 */
	public float Offset = 0;
	public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
	}
    public int BatteryLevel = -1;
	public boolean IsReceiverRegistered=false;
	BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	      int rawlevel = intent.getIntExtra("level", -1);
	      int scale = intent.getIntExtra("scale", -1);
	      int level = -1;
	      if (rawlevel >= 0 && scale > 0) {
	        // Example: rawlevel 45 of scale 50 gives 90, using integer division.
	        level = (rawlevel * 100) / scale;
	      }
	      // Stays -1 when either extra is missing or invalid.
	      BatteryLevel = level; 
	    }
	  };
	IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

  @Override
  public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
      int height) {
    super.onSurfaceChanged(holder, format, width, height);
    mCenterX = width / 2.0f;
    mCenterY = height / 2.0f;
    mWidth = width;
    mHeight = height;
    // Existing particles take the new bounds, and the images are reloaded for the new width.
    for (int i=0;i<bubbles.size();i++) {
    	bubbles.get(i).updateDimension(width, height);
    }
    for (int i=0;i<drops.size();i++) {
    	drops.get(i).updateDimension(width, height);
    }
    UpdateGraphics(width);
    drawFrame();
  }

  @Override
  public void onSurfaceCreated(SurfaceHolder holder) {
    super.onSurfaceCreated(holder);
  }

  @Override
  public void onSurfaceDestroyed(SurfaceHolder holder) {
    super.onSurfaceDestroyed(holder);
    mVisible = false;
    mHandler.removeCallbacks(mDrawWallpaper);
  	RegisterSensors(false);
  }

  @Override
  public void onTouchEvent(MotionEvent event) {
	  // Only a lift records a point, and any other action clears it. A fingerprint appears only if
	  // drawFrame runs before the next event.
	  if (event.getAction() == MotionEvent.ACTION_UP) {
		     mTouchX= event.getX();
		     mTouchY= event.getY();
	  	} else {
	  		mTouchX = -1;
	  		mTouchY = -1;
	  	}
	  super.onTouchEvent(event);
  }
  
  public Canvas mCanvas;
  void drawFrame() {
    final SurfaceHolder holder = getSurfaceHolder();
    Canvas c = null;
    try {
      c = holder.lockCanvas();
      if (c != null) {
    	  // Before the first battery broadcast this is -1, making Offset 101 percent of the
    	  // height.
    	  if (SETTINGS_IsBatteryIndicator) SETTINGS_LEVEL = BatteryLevel;
    	  // vertical position of the liquid surface
    	  Offset=(100-SETTINGS_LEVEL)*mHeight/100f;
    	  c.drawColor(Color.BLACK);        
          // The beer image is pushed down so its top sits at the surface.
          c.drawBitmap(background, 0, Offset, null);
          for (int i=0;i<bubbles.size();i++) {
        	  bubbles.get(i).draw(c);
          }
          
          // smooth the tilt over the last three readings unless it changed sharply
          if (Math.abs(rollAngle-rollAngle1)<5){
	          angle=(rollAngle+rollAngle1+rollAngle2)/3f;
          }else angle=rollAngle;
          matrix.reset();
          
          // Foam tilt is angle / 2.5, capped at 25 degrees either way, about the foam's centre:
          // angle 40 gives 16, and angle 80 gives 25.
          matrix.preRotate(Math.signum(angle)*Math.min(Math.abs(angle/2.5f),25f) , foam.getWidth()/2f, foam.getHeight()/2f);
          // Centres the foam horizontally and vertically on the surface line.
          matrix.postTranslate(mWidth/2f-foam.getWidth()/2, -foam.getHeight()/2f+Offset);

          c.drawBitmap(foam, matrix, paint); 
   		  c.drawBitmap(foreground, 0, 0, null);
   		  if (SETTINGS_ShowFingerPrints){
	   		  if (mTouchX!=-1){
	   			  Fingerprints fingerprint = new Fingerprints(fingerprintImage);
	   			  // A new print takes the current roll as its rotation.
	   			  fingerprint.SetPosition(mTouchX, mTouchY, rollAngle);
	   			  fingerprints.add(fingerprint);
	   			  mTouchX = -1;
	   			  mTouchY = -1;
	   		  }
   		  }
   		  fingerprintsRemove.clear();
   		  for (int xx=0;xx<fingerprints.size();xx++){
   			  if (fingerprints.get(xx).alpha<0) fingerprintsRemove.add(fingerprints.get(xx)); else
	   			  fingerprints.get(xx).draw(c);
	   		  }
   		  fingerprints.removeAll(fingerprintsRemove);
		  if (SETTINGS_Drops){
			  // Drops are sorted ascending by Scale, so smaller drops are drawn first and
			  // end up underneath.
			  Collections.sort(drops, new MyScaleComparableDrops());
			  for (int xx=0;xx<drops.size();xx++)
	   			  drops.get(xx).draw(c);
   		  }
      }
    } finally {
      // Unlocking in finally keeps the surface from staying locked if drawing throws.
      if (c != null) holder.unlockCanvasAndPost(c);
    }
    // Clearing first leaves at most one pending frame; at 30 fps the delay is 33 ms.
    mHandler.removeCallbacks(mDrawWallpaper);
    if (mVisible) {
      mHandler.postDelayed(mDrawWallpaper, (long) (1000/SETTINGS_FPS));
    }
  }

  void drawTouchPoint(Canvas c) {
  }
  

  public void RegisterSensors(boolean Activate){
	    // With the sensor setting off, any listener is removed and angles are zeroed whatever
	    // Activate says.
	    if (SETTINGS_IsSensorEnabled){
		  if (!Activate && IsSensorRegistered) {
			  sm.unregisterListener(myOrientationListener);
			  IsSensorRegistered = false;
		  } else if (!IsSensorRegistered && Activate) {
			  sm.registerListener(myOrientationListener,
			  	  sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
			  	  SensorManager.SENSOR_DELAY_GAME);
			  	 
				  IsSensorRegistered = true;
				 }
	    }
	    else{
	    	if (IsSensorRegistered){
	    		sm.unregisterListener(myOrientationListener);
	    		IsSensorRegistered = false;
	    	}
        headingAngle = 0f;
        pitchAngle = 0f;
        rollAngle = 0f;
	    }
	    // The battery receiver follows Activate regardless of the sensor setting.
	    if (Activate){
		    if (!IsReceiverRegistered){
		        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		        IsReceiverRegistered = true;
		    }
	    }else{
	    	if (IsReceiverRegistered) {
		        context.unregisterReceiver(batteryLevelReceiver);
		        IsReceiverRegistered = false;
		    }
	    }
	    	 	  
  }

  private class MyScaleComparableBubbles implements Comparator<Bubbles>{
      public int compare(Bubbles object1, Bubbles object2) {
          // Orders ascending by scale, returning 0 for equal values.
          return (object1.scale<object2.scale?-1:(object1.scale==object2.scale?0:1));
      }
  }
	
  private class MyScaleComparableDrops implements Comparator<Drops>{
      public int compare(Drops object1, Drops object2) {
          // Ascending by Scale; Collections.sort is stable, so equal drops keep their order.
          return (object1.Scale<object2.Scale?-1:(object1.Scale==object2.Scale?0:1));
      }
  }
  
  
}

}
