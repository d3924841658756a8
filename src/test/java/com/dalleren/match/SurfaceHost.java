/*
 * Stands in for the host's surface in the game tests: the view draws through lockCanvas into one
 * shared bitmap that the tests read pixels from, and each post only raises a count. create must
 * come before any touch helper, because it hands the surface to the view, and the swipe and tap
 * helpers take design coordinates and scale them by the view's own factors. await polls for a
 * result that the render thread brings about.
 */
package com.dalleren.match;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.concurrent.Callable;

/**
 * Does the host's part that Robolectric leaves out: a surface whose canvas draws into a bitmap,
 * and the finger's touch events.
 */
class SurfaceHost implements SurfaceHolder {
  final Bitmap bitmap;
  /**
   * Raised on whatever thread posts frames; volatile makes each new value visible to the test
   * thread that reads it.
   */
  volatile int posted;

  SurfaceHost(int width, int height) {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }

  /** Hands the surface to the view as the host does once it exists. */
  static SurfaceHost create(MatchView view, int width, int height) {
    SurfaceHost host = new SurfaceHost(width, height);
    view.surfaceCreated(host);
    return host;
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, with no meta state.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    // Calls the handler directly, so no parent or dispatch logic sees the event.
    view.onTouchEvent(event);
    // Recycled once the handler returns, so the view must not keep the event.
    event.recycle();
  }

  /** Swipes along the strip's design line y 100 from x0 to x1, in design pixels. */
  static void swipe(MatchView view, float x0, float x1) {
    touch(view, MotionEvent.ACTION_DOWN, x0 * view.scaleX, 100 * view.scaleY);
    // One move at the midpoint; a swipe from 60 to 420 moves through design x 240, which is 360 at
    // scale 1.5.
    touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2 * view.scaleX, 100 * view.scaleY);
    touch(view, MotionEvent.ACTION_UP, x1 * view.scaleX, 100 * view.scaleY);
  }

  static void tap(MatchView view) {
    // Down and up at design (240, 400), below the strip at y 100, so the touch acts as a tap
    // rather than a swipe.
    touch(view, MotionEvent.ACTION_DOWN, 240 * view.scaleX, 400 * view.scaleY);
    touch(view, MotionEvent.ACTION_UP, 240 * view.scaleX, 400 * view.scaleY);
  }

  /** Waits up to ten seconds for the render thread to bring the condition about. */
  static void await(Callable<Boolean> condition) throws Exception {
    // A wall-clock deadline polled every 10 ms; an exception thrown by the condition ends the wait
    // at once.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }

  @Override public Canvas lockCanvas() {
    // Every lock gives a new Canvas over the same bitmap, so whatever was drawn before stays until
    // it is painted over.
    return new Canvas(bitmap);
  }

  @Override public Canvas lockCanvas(Rect dirty) {
    // The dirty rectangle is ignored and the whole bitmap can be drawn.
    return lockCanvas();
  }

  @Override public void unlockCanvasAndPost(Canvas canvas) {
    // Nothing is copied on posting because the drawing is already in the bitmap.
    posted++;
  }

  @Override public Rect getSurfaceFrame() {
    // The frame is always the bitmap's full size, from which the view takes its scale.
    return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  @Override public void addCallback(Callback callback) {}
  @Override public void removeCallback(Callback callback) {}
  @Override public boolean isCreating() { return false; }
  @Override public void setType(int type) {}
  @Override public void setFixedSize(int width, int height) {}
  @Override public void setSizeFromLayout() {}
  @Override public void setFormat(int format) {}
  @Override public void setKeepScreenOn(boolean screenOn) {}
  /**
   * There is no real Surface, so any caller of this gets null.
   */
  @Override public Surface getSurface() { return null; }
}
