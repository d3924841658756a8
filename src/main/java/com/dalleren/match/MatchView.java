/*
 * SurfaceView that turns touches into state changes of the match and drives its drawing. A
 * horizontal swipe of more than 200 layout units inside the striking strip lights the match, with
 * vibration and a scrape sound while a touch that began in the strip stays there. A lift while
 * igniting or burning moves the scene to its next state. The scene is drawn on the UI thread when
 * the surface is created and on return to the unlit state, and otherwise by a RenderThread started
 * and stopped under this object's lock. Pause and resume forward to the scene and stop or restart
 * the thread only while it is igniting or burning.
 */
package com.dalleren.match;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MatchView extends SurfaceView implements SurfaceHolder.Callback {
  private RenderThread renderThread;
  private SurfaceHolder surfaceHolder;
  private Paint paint = new Paint();
  /**
   * X where a swipe began inside the strip, or -1 when there is none.
   */
  private float touchStartX;
  MatchScene matchScene;
  private Vibrator vibrator;
  private SoundPool soundPool;
  private int soundId;
  private int loadedCount = 0;
  private int streamId;
  private float volume;
  /**
   * Set in surfaceCreated from the canvas size. Until then they are 0, so no touch can fall inside
   * the strip.
   */
  float scaleX;
  float scaleY;

  public MatchView(Context context, AttributeSet attrs) {
    super (context, attrs);

    getHolder().addCallback(this);
    paint.setColor(Color.BLACK);
    this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    matchScene = new MatchScene(context);

    // A single stream, so each new scrape is stopped before the next one starts.
    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        loadedCount++;
      }
    });
    soundId = soundPool.load(context, R.raw.strisciata, 1);
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    streamId = 0;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN && matchScene.getState() == 0) {
      float y = event.getY();
      if (y > 50 * scaleY && y < 138 * scaleY) {
        touchStartX = event.getX();
        // The pattern vibrates at once for 40 ms, pauses 60 ms, and repeats from index 0 until
        // cancelled.
        vibrator.vibrate(new long[]{0, 40, 60}, 0);
        if (loadedCount > 0) {
          if (streamId != 0) {
            soundPool.stop(streamId);
          }
          streamId = soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        }
      }
    }
    // Moves inside the strip keep the sound and vibration going. Only leaving the strip or a
    // cancelled gesture stops them.
    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL) {
      float y = event.getY();
      if (event.getAction() == MotionEvent.ACTION_CANCEL || y < 50 * scaleY || y > 138 * scaleY) {
        // -1 means there is no swipe start, so leaving the strip or a cancelled gesture voids the
        // swipe.
        touchStartX = -1;
        vibrator.cancel();
        if (streamId != 0) {
          soundPool.stop(streamId);
          streamId = 0;
        }
      }
    }
    // Every lift stops vibration and the scrape sound before the state is acted on.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      vibrator.cancel();
      if (streamId != 0) {
        soundPool.stop(streamId);
        streamId = 0;
      }
      switch(matchScene.getState()) {
      case 0:
        float y = event.getY();
        // A long enough horizontal swipe on the striking strip lights the match
        if (y > 50 * scaleY && y < 138 * scaleY) {
          // Example: on a 480-wide screen scaleX is 1, so the finger must travel more than 200 px
          // either way; on a 1080-wide screen, more than 450.
          if (touchStartX != -1 && Math.abs(event.getX() - touchStartX) > 200 * scaleX) {
            matchScene.advanceState();
            startRendering();
          }
        }
        touchStartX = -1;
        break;
      case 1:
        // The thread is stopped before the state changes, so the state doesn't change while it
        // draws. A new thread then draws the flame.
        stopRendering();
        matchScene.advanceState();
        startRendering();
        break;
      case 2:
        // Nothing animates in state 0, so the unlit match is drawn once here on the UI thread
        // instead.
        stopRendering();
        matchScene.advanceState();
        Canvas canvas = surfaceHolder.lockCanvas();
        matchScene.draw(canvas);
        surfaceHolder.unlockCanvasAndPost(canvas);
        break;
      default:
        break;
      }
    }
    return true;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceHolder = holder;
    // This first draw also initializes the scene from this canvas's size.
    Canvas canvas = surfaceHolder.lockCanvas();
    scaleX = canvas.getWidth()/ 480f;
    scaleY = canvas.getHeight()/ 800f;
    matchScene.draw(canvas);
    surfaceHolder.unlockCanvasAndPost(canvas);
    touchStartX = -1;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The thread locks canvases from this surface, so it has to end before the surface goes.
    stopRendering();
  }

  private class RenderThread extends Thread {
    public volatile boolean running = true;
    /**
     * Target gap between frames is 100 ms, about 10 frames a second, except during ignition.
     */
    private long frameDelay = 100;
    long nextFrameTime = 0;

    @Override
    public void run() {
      nextFrameTime = System.currentTimeMillis();
      // The holder is read once and also serves as the lock around each frame's drawing.
      SurfaceHolder holder = surfaceHolder;
      Canvas canvas = null;
      while(running) {
        try {
          canvas = holder.lockCanvas();
          synchronized(holder) {
            drawOverlay(canvas);
            drawScene(canvas);
          }
        } finally {
          if(canvas != null) {
            holder.unlockCanvasAndPost(canvas);
          }
        }
        throttle();
      }
    }
    /**
     * During ignition it returns at once, so frames come as fast as decoding allows. Otherwise it
     * sleeps until the next 100 ms slot counted from thread start. If that slot has already passed
     * there is no sleep, so after a lag frames run back to back until the schedule catches up.
     */
    private void throttle() {
      if (matchScene.getState() == 1) {
        return;
      }
      nextFrameTime += frameDelay;
      long delay = nextFrameTime - System.currentTimeMillis();
      if(delay > 0) {
        try {
          sleep(delay);
        } catch (InterruptedException e) {}
      }
    }
  }

  /**
   * If a thread already exists nothing happens, so repeated calls never start a second one.
   */
  public void startRendering() {
    synchronized(this) {
      if(renderThread == null) {
        renderThread = new RenderThread();
        renderThread.start();
      }
    }
  }

  /**
   * Clears the flag and waits for the thread to end, retrying the join when interrupted, so no
   * frame is being drawn once this returns.
   */
  public void stopRendering() {
    synchronized(this) {
      if(renderThread != null) {
        renderThread.running = false;
        boolean retry = true;
        while(retry) {
          try {
            renderThread.join();
            retry = false;
          } catch(InterruptedException e) {}
        }
      }
      renderThread = null;
    }
  }

  //***************** Use the methods below to customize what gets drawn *****************
  private void drawOverlay(Canvas canvas) {
    //Draw static elements here
  }

  private void drawScene(Canvas canvas) {
    matchScene.draw(canvas);
  }

  /**
   * Only states 1 and 2 run a thread; state 0 has nothing to stop.
   */
  public void pause() {
    if (matchScene != null) {
      matchScene.pause();
      switch (matchScene.getState()) {
      case 1:
        stopRendering();
        break;
      case 2:
        stopRendering();
        break;
      default:
        break;
      }
    }
  }

  /**
   * State 0 needs no thread, since its picture is drawn once rather than animated.
   */
  public void resume() {
    if (matchScene != null) {
      matchScene.resume();
      switch (matchScene.getState()) {
      case 1:
        startRendering();
        break;
      case 2:
        startRendering();
        break;
      default:
        break;
      }
    }

  }

  /**
   * Releases the sound pools of the view and the scene when the screen is destroyed.
   */
  public void release() {
    // The scene checks its own pool for null, because that pool exists only after the first draw.
    soundPool.release();
    matchScene.release();
  }
}
