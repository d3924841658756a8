/*
 * Draws a virtual match through a three-state cycle driven by advanceState. State 0 shows the
 * unlit match and a striking strip, 1 plays a 40-frame ignition animation at one frame per draw,
 * and 2 shows a flickering flame that leans with the accelerometer tilt. All artwork is laid out
 * for 480×800 and scaled to the canvas size, which is read on the first draw when initialize runs,
 * so draw must be called with a canvas before advanceState. Sounds play only once at least one
 * sample has loaded. The scene listens to the sensor from entering state 2 or from resume until it
 * returns to state 0 or pauses.
 */
package com.dalleren.match;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.Surface;
import android.view.WindowManager;

public class MatchScene implements SensorEventListener {
  /**
   * 0 is unlit, 1 igniting, 2 burning; advanceState wraps from 2 back to 0.
   */
  private int state;
  private Context context;
  private Bitmap matchBitmap;
  private Bitmap paperBitmap;
  private Bitmap flameBitmap1;
  private Bitmap flameBitmap2;
  private Bitmap currentFlame;
  private Bitmap frameBitmap;
  private Paint bitmapPaint;
  private Paint backgroundPaint;
  private SensorManager sensorManager;
  private Sensor accelerometer;
  /**
   * Tilt at which the flame's lean doubles its clamp point: full lean is reached at half this
   * value. It starts at 1.0 and grows with readings.
   */
  private float maxTilt;
  private float tilt;
  /**
   * The device's natural orientation, fixed in initialize, which selects the accelerometer axis
   * that onSensorChanged reads.
   */
  private int orientation;
  /**
   * Canvas width over 480 and height over 800, mapping the 480×800 artwork and layout offsets onto
   * the screen.
   */
  float scaleX;
  float scaleY;
  private BitmapFactory.Options decodeOptions;
  private Matrix scaleMatrix;
  private Matrix warpMatrix;
  private int matchHeight;
  private int matchWidth;
  private int igniteStreamId;
  private int igniteSoundId;
  private int flameStreamId;
  private int flameSoundId;
  /**
   * Counted by the load callback. Any nonzero count lets both sounds play, even if only one sample
   * has loaded.
   */
  private int loadedSounds;
  private SoundPool soundPool;
  private float volume;
  final int frameCount = 40;
  /**
   * Drawable ids for the frames named accensione1 to accensione40, looked up by name;
   * getIdentifier gives 0 for a name it can't find.
   */
  private int[] frameResIds = new int[frameCount];
  private int frameIndex;
  private Boolean initialized;

  public MatchScene(Context context) {
    this.context = context;
    initialized = false;
  }

  /**
   * Runs once, on the first draw, because the scale factors need the canvas size.
   */
  private void initialize(Canvas canvas) {
    state = 0;
    frameIndex = 0;
    loadedSounds = 0;
    igniteStreamId = 0;
    flameStreamId = 0;
    tilt = 0;

    bitmapPaint = new Paint();
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setFilterBitmap(true);

    backgroundPaint = new Paint();
    backgroundPaint.setColor(Color.BLACK);


    soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        loadedSounds++;
      }
    });
    igniteSoundId = soundPool.load(context, R.raw.accensione, 1);
    flameSoundId = soundPool.load(context, R.raw.fiamma, 1);
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The volume is read once here, so later volume changes don't change the value passed to play.
    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    decodeOptions = new BitmapFactory.Options();
    // inScaled false keeps decoded bitmaps at their pixel size whatever the screen density, so the
    // 480×800 crops below match the images.
    decodeOptions.inScaled = false;

    scaleX = canvas.getWidth()/ 480f;
    scaleY = canvas.getHeight()/ 800f;
    scaleMatrix = new Matrix();

    scaleMatrix.postScale(scaleX, scaleY);

    warpMatrix = new Matrix();

    matchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fiammifero, decodeOptions);
    matchBitmap = Bitmap.createBitmap(matchBitmap, 0, 0, 480, 800, scaleMatrix, false); // 480, 800 = dimensions of the image

    // The row where the flame area ends and the fixed part begins: the scaled height less 225
    // scaled pixels. On an 800-pixel-high canvas that is 575.
    matchHeight = matchBitmap.getHeight() - (int)(225 * scaleY);
    // A quarter of the scaled width is the largest sideways shift of the flame top: 120 on a
    // 480-wide canvas.
    matchWidth = matchBitmap.getWidth() / 4;

    paperBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.carta, decodeOptions);
    // The strip image is 480×88 source pixels. Drawn at y 50, it spans 50 to 138 in layout units,
    // the band MatchView treats as the striking strip.
    paperBitmap = Bitmap.createBitmap(paperBitmap, 0, 0, 480, 88, scaleMatrix, false);

    loadFrameIds(context);

    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      maxTilt = accelerometer.getMaximumRange();      
    }
    else {
      maxTilt = 1.0f;
    }
    // The sensor's range is overridden with a fixed value
    maxTilt = 1.0f;

    // Computed once, so a later change of display rotation doesn't change the axis read.
    orientation = computeOrientation();
    initialized = true;
  }

  /**
   * Slot i holds the id for name number i+1.
   */
  private void loadFrameIds(Context context) {
    for (int i = 0; i < this.frameCount; i++) {
      String fileName = "accensione" + Integer.toString(i+1);
      int resourceId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
      frameResIds[i] = resourceId;
    }
  }

  public int getState() {
    return this.state;
  }

  /**
   * Each state's images are loaded on entering it, and the images of the state just left are
   * recycled. Only the current state's bitmaps stay in memory, which is why returning to 0 decodes
   * the unlit images again. Entering 2 also swaps the ignition sound for the flame sound and
   * starts tilt updates.
   */
  public void advanceState() {
    this.state++;
    if (this.state >= 3) {
      this.state = 0;
    }
    switch(this.state) {
    case 0:
      // A stream id of 0 means nothing is playing, since SoundPool.play returns 0 when it fails.
      if (flameStreamId != 0) {
        soundPool.stop(flameStreamId);
        flameStreamId = 0;
      }
      sensorManager.unregisterListener(this);
      //RELOAD INITIAL FRAME (matchBitmap) AND PAPER OVERLAY
      matchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fiammifero, decodeOptions);
      matchBitmap = Bitmap.createBitmap(matchBitmap, 0, 0, 480, 800, scaleMatrix, false);
      paperBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.carta, decodeOptions);
      paperBitmap = Bitmap.createBitmap(paperBitmap, 0, 0, 480, 88, scaleMatrix, false);
      if (flameBitmap1 != null) {
        flameBitmap1.recycle();
      }
      if (flameBitmap2 != null) {
        flameBitmap2.recycle();
      }
      break;
    case 1:
      frameIndex = 0;
      //DISMISS INITIAL FRAME AND PAPER OVERLAY
      if (matchBitmap != null) {
        matchBitmap.recycle();
      }
      if (paperBitmap != null) {
        paperBitmap.recycle();
      }
      if (loadedSounds > 0) {
        igniteStreamId = soundPool.play(igniteSoundId, volume, volume, 1, 0, 1.0f);
      }
      break;
    case 2:
      flameBitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.fiamma1, decodeOptions);
      flameBitmap1 = Bitmap.createBitmap(flameBitmap1, 0, 0, 480, 800, scaleMatrix, false);
  
      flameBitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.fiamma2, decodeOptions);
      flameBitmap2 = Bitmap.createBitmap(flameBitmap2, 0, 0, 480, 800, scaleMatrix, false);
      if (loadedSounds > 0) {
        if (igniteStreamId != 0) {
          soundPool.stop(igniteStreamId);
          igniteStreamId = 0;
        }
        flameStreamId = soundPool.play(flameSoundId, volume, volume, 1, 0, 1.0f);
      }
      if (accelerometer != null) {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
      }
      break;
    default:
      break;
    }
  }

  /**
   * A null canvas, which lockCanvas can return, is ignored. In state 1 each call decodes the next
   * frame and advances. After the 40th frame (index 39) it switches to state 2 but still draws
   * that last frame in this call.
   */
  public void draw(Canvas canvas) {
    if (canvas == null) {
      return;
    }
    if (!initialized) {
      initialize(canvas);
    }
    switch(state) {
    case 0:
      canvas.drawBitmap(matchBitmap, 0, 0, null); // THIS DRAWS AN UNMODIFIED BITMAP
      canvas.drawBitmap(paperBitmap, 0, (50 * scaleY), null);
      break;
    case 1:
      // frameIndex is reset to 0 on entering state 1, so the first draw there shows frame 1.
      int resId = frameResIds[frameIndex];
      frameBitmap = BitmapFactory.decodeResource(context.getResources(), resId, decodeOptions);
      frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, 480, 800, scaleMatrix, false);
      frameIndex++;
      if (frameIndex >= frameCount) {
        this.advanceState();
      }
      canvas.drawBitmap(frameBitmap, 0, 0, null); // THIS DRAWS AN UNMODIFIED BITMAP
      break;
    case 2:
      // Each frame picks one of the two flame images with equal chance, giving the flicker.
      int randomIndex = ((int)(Math.random() * 2.0f));
      if (randomIndex == 0) {
        currentFlame = flameBitmap1;
      }
      else {
        currentFlame = flameBitmap2;
      }

      // Example: maxTilt 1.0 and tilt 0.25 on a 480-wide canvas give 0.25/0.5×120 = 60 px. A tilt
      // of 0.5 or more hits the 120 px clamp, in either direction.
      int dx = (int)((tilt / (maxTilt / 2.0f)) * matchWidth);
      if (dx > matchWidth) {
        dx = matchWidth;
      }
      else if (dx < -matchWidth) {
        dx = -matchWidth;
      }
      float[] srcPoints = new float[]{
          0, 0,
          currentFlame.getWidth(), 0,
          0, matchHeight,
          currentFlame.getWidth(), matchHeight};
      // One random vertical offset and one random horizontal jitter shared by both top corners
      double offsetY = Math.random() * 50.0;
      int jitterX = (int)(Math.random() * 20.0 * scaleX) - 10;
      int top = (int)(scaleY * offsetY);
      // The warp moves only the top corners and keeps the bottom ones at matchHeight, so the flame
      // leans and wobbles while its base stays put. On a 480-wide canvas jitterX runs from −10 to
      // 9, and top from 0 to 50 scaled pixels.
      float[] dstPoints = new float[]{
          dx + jitterX, top,
          currentFlame.getWidth() + dx + jitterX, top,
          0, matchHeight,
          currentFlame.getWidth(), matchHeight};
      // srcPoints.length >> 1 is 4, the number of point pairs, which is the most setPolyToPoly
      // accepts.
      warpMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);

      // The background is filled first because the warped flame doesn't cover the whole canvas.
      canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
      canvas.drawBitmap(currentFlame, warpMatrix, bitmapPaint);
      // The part below matchHeight is then drawn again unwarped over the warped image, so the
      // lower part of the picture stays still.
      Rect fixedMatchSourceRect = new Rect(0, matchHeight, currentFlame.getWidth(), currentFlame.getHeight());
      canvas.drawBitmap(currentFlame, fixedMatchSourceRect, fixedMatchSourceRect, bitmapPaint);
      break;
    default:
      break;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Devices that are naturally portrait read axis 0, others axis 1. maxTilt grows to the largest
    // absolute reading, so after a reading of 4 full lean needs a tilt of 2.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      tilt = event.values[0];
    }
    else {
      tilt = event.values[1];
    }
    if (Math.abs(tilt) > maxTilt) {
      maxTilt = Math.abs(tilt);
    }
  }

  /**
   * sensorManager stays null until the first draw has initialized the scene, hence the check.
   */
  public void pause() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }

  /**
   * Registers in any state, so tilt also updates in states 0 and 1, though only state 2 draws with
   * it.
   */
  public void resume() {
    if (sensorManager != null && accelerometer != null) {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  /**
   * soundPool stays null until initialize has run.
   */
  public void release() {
    if (soundPool != null) {
      soundPool.release();
    }
  }

  /**
   * A rotation of 0 or 180 with a landscape configuration, or 90 or 270 with a portrait one, means
   * the device is naturally landscape; anything else counts as portrait.
   */
  private int computeOrientation() {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();
    Configuration config = context.getResources().getConfiguration();
    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && 
        config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
       ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
      return Configuration.ORIENTATION_LANDSCAPE;
    }
    else {
      return Configuration.ORIENTATION_PORTRAIT;
    }
  }
}
