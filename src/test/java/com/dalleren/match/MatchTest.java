/*
 * Drives MatchActivity under Robolectric with native graphics and checks what the game does to the
 * window, the ad, sounds, vibration, sensors and the drawn surface. Each test launches the
 * activity, takes the view's scene and adds a shadow accelerometer for the scene to register with;
 * stop ends any render thread after the test. Most tests hand a SurfaceHost to the view and use
 * its swipe, tap and await helpers, while a few call draw and advanceState directly on their own
 * canvas with no render thread. The asserts treat state 0 as unlit, 1 as igniting and 2 as
 * burning.
 */
package com.dalleren.match;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

/**
 * The game as the host runs it, on a 720x1200 surface, so design pixels are scaled by 1.5.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {
  /**
   * Colour expected at the foot of the stick, sampled at (360, 1190).
   */
  private static final int STICK = Color.rgb(210, 160, 96);
  /**
   * Colour expected on the strip, sampled at (700, 195).
   */
  private static final int PAPER = Color.rgb(123, 63, 42);
  /**
   * 720/480 and 1200/800 both give 1.5, the scale the view is expected to compute for this
   * surface.
   */
  private static final float S = 1.5f;

  private ActivityController<MatchActivity> controller;
  private MatchActivity activity;
  private MatchView view;
  private MatchScene scene;
  private Sensor accelerometer;
  private ShadowSensorManager sensors;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MatchActivity.class).setup();
    activity = controller.get();
    view = (MatchView) activity.findViewById(R.id.fullscreen_content);
    scene = view.matchScene;
    sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // Without a registered accelerometer the shadow manager has no sensor for the scene to listen
    // to, and the hasListener checks would have nothing to find.
    sensors.addSensor(accelerometer);
  }

  @After
  public void stop() {
    // Ends the render thread so it does not keep drawing after the test.
    view.stopRendering();
  }

  @Test
  public void launchShowsTheGameWithItsAdAndHint() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
    assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    assertNotNull(getField(activity, "firebaseAnalytics"));
    // The field is recorded by MobileAds.initialize, so non-null means the activity called it.
    assertNotNull(getStaticField(MobileAds.class, "applicationId"));
    Object request = getField((AdView) activity.findViewById(R.id.adView), "request");
    // The ad request is expected to carry five test device ids.
    assertEquals(5, ((List<?>) getField(request, "testDevices")).size());
    assertEquals(activity.getString(R.string.slide_the_finger), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void surfaceShowsTheUnlitMatchScaledToTheCanvas() {
    SurfaceHost host = SurfaceHost.create(view, 720, 1200);
    assertEquals(0, scene.getState());
    assertEquals(S, view.scaleX, 0.001f);
    assertEquals(S, scene.scaleX, 0.001f);
    assertEquals(S, scene.scaleY, 0.001f);
    // The match bitmap is expected to be scaled to the full 720 pixel width.
    assertEquals(720, ((Bitmap) getField(scene, "matchBitmap")).getWidth());
    int[] frames = getField(scene, "frameResIds");
    assertEquals(R.drawable.accensione1, frames[0]);
    assertEquals(R.drawable.accensione40, frames[39]);
    assertEquals(PAPER, host.bitmap.getPixel(700, (int) (130 * S)));
    assertEquals(STICK, host.bitmap.getPixel(360, 1190));
  }

  @Test
  public void swipeOnTheStripVibratesScrapesAndLights() {
    SurfaceHost.create(view, 720, 1200);
    ShadowSoundPool scrape = shadowOf((SoundPool) getField(view, "soundPool"));
    // Marks the scrape sound as loaded before the swipe, after which it is expected to have been
    // played.
    scrape.notifyResourceLoaded(R.raw.strisciata, true);
    ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

    // A down at design (60, 100) is on the strip; the pattern waits 0 ms, vibrates 40 and pauses
    // 60, and repeat index 0 loops it from the start until it is cancelled.
    SurfaceHost.touch(view, MotionEvent.ACTION_DOWN, 60 * S, 100 * S);
    assertTrue(vibrator.isVibrating());
    assertArrayEquals(new long[] {0, 40, 60}, vibrator.getPattern());
    assertEquals(0, vibrator.getRepeat());
    assertTrue(scrape.wasResourcePlayed(R.raw.strisciata));

    // The up at 420 ends the 360 pixel swipe, stops the vibration, moves to state 1 and leaves a
    // render thread running.
    SurfaceHost.touch(view, MotionEvent.ACTION_UP, 420 * S, 100 * S);
    assertFalse(vibrator.isVibrating());
    assertEquals(1, scene.getState());
    assertNotNull(getField(view, "renderThread"));
  }

  @Test
  public void onlyASwipeOfOver200OnTheStripLights() {
    SurfaceHost.create(view, 720, 1200);
    ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

    // 60 to 260 is exactly 200 design pixels, and the swipe must be longer than that.
    SurfaceHost.swipe(view, 60, 260);
    assertEquals("200 design pixels are not enough", 0, scene.getState());

    // A down at design y 49 counts as above the strip.
    SurfaceHost.touch(view, MotionEvent.ACTION_DOWN, 60 * S, 49 * S);
    SurfaceHost.touch(view, MotionEvent.ACTION_UP, 420 * S, 100 * S);
    assertEquals("a swipe that starts above the strip", 0, scene.getState());

    SurfaceHost.touch(view, MotionEvent.ACTION_DOWN, 60 * S, 100 * S);
    // A move to y 139 leaves the strip and is expected to stop the vibration at once.
    SurfaceHost.touch(view, MotionEvent.ACTION_MOVE, 200 * S, 139 * S);
    assertFalse(vibrator.isVibrating());
    SurfaceHost.touch(view, MotionEvent.ACTION_MOVE, 300 * S, 100 * S);
    SurfaceHost.touch(view, MotionEvent.ACTION_UP, 420 * S, 100 * S);
    assertEquals("a swipe that left the strip", 0, scene.getState());

    SurfaceHost.touch(view, MotionEvent.ACTION_DOWN, 60 * S, 100 * S);
    SurfaceHost.touch(view, MotionEvent.ACTION_CANCEL, 60 * S, 100 * S);
    assertFalse("a cancelled swipe stops vibrating", vibrator.isVibrating());

    // 60 to 261 along y 137 is 201 pixels on the strip, so this swipe lights.
    SurfaceHost.touch(view, MotionEvent.ACTION_DOWN, 60 * S, 137 * S);
    SurfaceHost.touch(view, MotionEvent.ACTION_UP, 261 * S, 137 * S);
    assertEquals(1, scene.getState());
  }

  @Test
  public void ignitionDrawsFortyFramesThenBurns() throws Exception {
    final SurfaceHost host = SurfaceHost.create(view, 720, 1200);
    ShadowSoundPool sounds = light(R.raw.accensione);
    assertTrue(sounds.wasResourcePlayed(R.raw.accensione));

    SurfaceHost.await(() -> scene.getState() == 2);
    // Ignition is expected to stop at frame index 40 with at least one posted frame per ignition
    // frame.
    assertEquals(40, (int) getField(scene, "frameIndex"));
    assertTrue(host.posted >= 40);
  }

  @Test
  public void burningFlameFlickersWithItsSoundAndSensor() throws Exception {
    final SurfaceHost host = SurfaceHost.create(view, 720, 1200);
    ShadowSoundPool sounds = light(R.raw.fiamma);

    // The scene registers for the accelerometer once it burns, so the test waits for that.
    SurfaceHost.await(() -> sensors.hasListener(scene, accelerometer));
    assertTrue(sounds.wasResourcePlayed(R.raw.fiamma));
    // The pixel at (360, 495) is polled until the render thread draws one of the two flame
    // colours.
    SurfaceHost.await(() -> isFlame(host.bitmap.getPixel(360, 495)));
  }

  @Test
  public void tapDuringIgnitionSkipsToTheFlame() {
    SurfaceHost.create(view, 720, 1200);
    SurfaceHost.swipe(view, 60, 420);
    assertEquals(1, scene.getState());

    SurfaceHost.tap(view);
    // A tap during ignition jumps straight to state 2 before all 40 frames have been shown, and
    // the render thread keeps running.
    assertEquals(2, scene.getState());
    assertTrue((int) getField(scene, "frameIndex") < 40);
    assertNotNull(getField(view, "renderThread"));
  }

  @Test
  public void tapWhileBurningPutsTheFlameOut() throws Exception {
    SurfaceHost host = SurfaceHost.create(view, 720, 1200);
    light(R.raw.fiamma);
    SurfaceHost.await(() -> sensors.hasListener(scene));

    SurfaceHost.tap(view);
    // Putting the flame out stops the render thread, clears the flame stream id to 0, unregisters
    // the sensor and redraws the unlit stick and strip on the surface.
    assertEquals(0, scene.getState());
    assertNull(getField(view, "renderThread"));
    assertEquals(0, (int) getField(scene, "flameStreamId"));
    assertFalse(sensors.hasListener(scene));
    assertEquals(STICK, host.bitmap.getPixel(360, 1190));
    assertEquals(PAPER, host.bitmap.getPixel(700, (int) (130 * S)));
  }

  @Test
  public void pauseAndResumeStopAndRestartOnlyALitMatch() throws Exception {
    SurfaceHost.create(view, 720, 1200);
    SurfaceHost.swipe(view, 60, 420);
    SurfaceHost.await(() -> sensors.hasListener(scene));

    controller.pause();
    // Pausing a lit match unregisters the sensor and stops the render thread; resuming starts both
    // again.
    assertFalse(sensors.hasListener(scene));
    assertNull(getField(view, "renderThread"));
    controller.resume();
    assertTrue(sensors.hasListener(scene));
    assertNotNull(getField(view, "renderThread"));

    SurfaceHost.tap(view);
    controller.pause();
    controller.resume();
    assertTrue(sensors.hasListener(scene));
    assertNull(getField(view, "renderThread"));
  }

  @Test
  public void nullCanvasDrawsNothingAndLeavesSetupToARealOne() {
    MatchScene fresh = new MatchScene(activity);
    // A null canvas returns without setting up, so the real 960x1600 canvas that follows does the
    // setup, giving scaleY 1600/800 = 2.
    fresh.draw(null);
    fresh.draw(new Canvas(Bitmap.createBitmap(960, 1600, Bitmap.Config.ARGB_8888)));
    assertEquals(2f, fresh.scaleY, 0.001f);
  }

  @Test
  public void everyStateCycleReloadsItsBitmaps() {
    Bitmap surface = Bitmap.createBitmap(720, 1200, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(surface);
    // This first draw sets up the scale and bitmaps on a plain canvas, with no render thread
    // involved.
    scene.draw(canvas);
    // Two advances reach the flame and a third returns to the unlit stick; running the cycle twice
    // shows both pictures come back each time round.
    for (int cycle = 0; cycle < 2; cycle++) {
      scene.advanceState();
      scene.advanceState();
      scene.draw(canvas);
      assertTrue(isFlame(surface.getPixel(360, 495)));
      scene.advanceState();
      scene.draw(canvas);
      assertEquals(STICK, surface.getPixel(360, 1190));
    }
  }

  @Test
  public void inNaturalPortraitTheXAxisLeansTheFlameUpToItsClamp() {
    burn();
    // Tilt 0.25 of max 1 is half the full shift of 180, plus a jitter from -10 to 19.
    assertLean(90, lean(0.25f, 0.9f));
    // The reading of -3 is beyond the max of 1 and is expected at the full shift of -180.
    assertLean(-180, lean(-3f, 0f));
    // The max grew to 3, so 0.75 is half the full shift again.
    assertLean(90, lean(0.75f, 0f));
  }

  @Test
  @Config(qualifiers = "land")
  public void inNaturalLandscapeTheYAxisLeansTheFlame() {
    // With a landscape screen and rotation 0 the natural orientation is landscape, where the scene
    // is expected to lean by the y axis.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
    burn();
    // Here 0.25 on y gives the same 90 that 0.25 on x gave in portrait, and the 0.9 on x has no
    // effect.
    assertLean(90, lean(0.9f, 0.25f));
  }

  /** Lets the scene's sound finish loading, then lights the match by a swipe across the strip. */
  private ShadowSoundPool light(int sound) {
    // The scene's sound pool, not the view's one that plays the scrape.
    ShadowSoundPool sounds = shadowOf((SoundPool) getField(scene, "soundPool"));
    sounds.notifyResourceLoaded(sound, true);
    SurfaceHost.swipe(view, 60, 420);
    return sounds;
  }

  /**
   * Sets the scene up on a 720x1200 canvas and moves it to state 2 without a swipe or a render
   * thread.
   */
  private void burn() {
    scene.draw(new Canvas(Bitmap.createBitmap(720, 1200, Bitmap.Config.ARGB_8888)));
    scene.advanceState();
    scene.advanceState();
  }

  /** Sends one reading and returns where the next frame puts the flame's top left corner. */
  private float lean(float x, float y) {
    // z is about one g, as for a device lying still.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer).setValues(new float[] {x, y, 9.8f}).build());
    scene.draw(new Canvas(Bitmap.createBitmap(720, 1200, Bitmap.Config.ARGB_8888)));
    float[] corner = {0, 0};
    ((Matrix) getField(scene, "warpMatrix")).mapPoints(corner);
    return corner[0];
  }

  private static void assertLean(int dx, float x) {
    // The half-pixel margins accept any float from dx - 10 to dx + 19, the jitter range; for dx 90
    // that is above 79.5 and below 109.5.
    assertTrue("lean " + x + " for " + dx, x > dx - 10.5f && x < dx + 19.5f);
  }

  private static boolean isFlame(int pixel) {
    // The only two flame colours the tests accept.
    return pixel == Color.rgb(255, 140, 0) || pixel == Color.rgb(255, 215, 0);
  }
}
