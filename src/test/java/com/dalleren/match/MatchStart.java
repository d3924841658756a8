/*
 * Runs the real activity through unlit, burning and out on a 480x800 host surface in one pass,
 * writing a PNG of the surface at each stage and printing the state and the count of posted
 * frames. The swipe moves the scene to state 1, the await lets the render thread reach state 2,
 * and only then is the burning surface saved.
 */
package com.dalleren.match;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Starts the game in its host: Robolectric launches MatchActivity, the surface is handed over, and
 * a finger lights the match and puts it out. Run with: mvn -q test -Dtest=MatchStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchStart {

  @Test
  public void start() throws Exception {
    MatchActivity activity = Robolectric.buildActivity(MatchActivity.class).setup().get();
    final MatchView view = (MatchView) activity.findViewById(R.id.fullscreen_content);
    SurfaceHost host = SurfaceHost.create(view, 480, 800);
    show(view, host, "match-unlit");
    assertEquals(0, view.matchScene.getState());

    SurfaceHost.swipe(view, 60, 420);
    System.out.println("swiped across the strip: state " + view.matchScene.getState());
    assertEquals(1, view.matchScene.getState());
    // The swipe only starts ignition; state 2 is reached by the render thread, so the test polls
    // for it.
    SurfaceHost.await(() -> view.matchScene.getState() == 2);
    // Gives the render thread time to draw some burning frames before the snapshot.
    Thread.sleep(500);
    show(view, host, "match-burning");

    SurfaceHost.tap(view);
    show(view, host, "match-out");
    assertEquals(0, view.matchScene.getState());
  }

  private static void show(MatchView view, SurfaceHost host, String name) throws Exception {
    // The path is relative, so the run must start where a target directory exists, or
    // FileOutputStream throws.
    String path = "target/" + name + ".png";
    try (FileOutputStream out = new FileOutputStream(path)) {
      // Holds the host's monitor while the bitmap is encoded; this keeps out only code that locks
      // the same host.
      synchronized (host) {
        host.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
    System.out.println("state " + view.matchScene.getState() + ", " + host.posted
        + " frames posted, surface saved to " + path);
  }
}
