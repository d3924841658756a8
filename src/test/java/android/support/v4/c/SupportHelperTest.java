/*
 * Robolectric tests that pin down what the static helpers of c return at each SDK level, by
 * writing Build.VERSION.SDK_INT through reflection part-way through a test. Each test starts at
 * the runner's own level and lowers it only where it needs the older path, and restoreSdk puts the
 * captured value back afterwards. The listener helper records a name in heard on every call, so
 * assertions on heard show which listeners a key dispatch reached and in what order. The child
 * sits inside root, and root is the activity's content, so child is attached to a window while
 * views made inside a test are not.
 */
package android.support.v4.c;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SupportHelperTest {
  /**
   * JUnit builds a new instance for each test, so this holds the runner's level before any test
   * lowers it.
   */
  private final int sdk = Build.VERSION.SDK_INT;
  private final List<String> heard = new ArrayList<String>();
  private Activity activity;
  private FrameLayout root;
  private View child;

  @Before
  public void attach() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    root = new FrameLayout(activity);
    child = new View(activity);
    root.addView(child);
    // Setting root as the content attaches child to the window, which the attached test expects to
    // read as true.
    activity.setContentView(root);
  }

  @After
  public void restoreSdk() {
    // Writes the captured level back so a lowered SDK_INT does not carry into the next test.
    sdk(sdk);
  }

  private static void sdk(int level) {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
  }

  @Test
  public void transitionNameIsTheViewsOwnFrom21AndKeptAsideBelow() {
    c.a(child, "match");
    assertEquals("match", child.getTransitionName());
    assertEquals("match", c.a(child));

    // At 20 the test expects the name to be kept by the helper: the view's own transition name
    // stays null while c.a(old) still returns "paper".
    sdk(20);
    View old = new View(activity);
    assertNull(c.a(old));
    c.a(old, "paper");
    assertNull(old.getTransitionName());
    assertEquals("paper", c.a(old));
  }

  @Test
  public void overlappingRenderingIsTheViewsAnswerFrom16AndTrueBelow() {
    View flat = new View(activity) {
      @Override
      public boolean hasOverlappingRendering() {
        return false;
      }
    };
    assertFalse(c.b(flat));
    // At 15 the helper is expected to answer true even though this view's override says false.
    sdk(15);
    assertTrue(c.b(flat));
  }

  @Test
  public void attachedIsTheViewsAnswerFrom19AndAWindowTokenBelow() {
    View detached = new View(activity);
    assertTrue(c.c(child));
    assertFalse(c.c(detached));
    // At 18 the same two answers are expected as from 19 upward: true for child, false for the
    // view that was never added.
    sdk(18);
    assertTrue(c.c(child));
    assertFalse(c.c(detached));
  }

  @Test
  public void from28TheListenerGoesToThePlatformAndTheDispatchersDoNothing() {
    c.a(child, listener("platform", true));
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    // From 28 both dispatchers answer false and leave no manager tag on root; the listener is
    // reached only through the platform's dispatchUnhandledKeyEvent, called here by reflection,
    // which is expected to return child as the view that handled it.
    assertFalse(c.b(root, down));
    assertFalse(c.a(root, down));
    assertNull(root.getTag(android.support.compat.R.id.tag_unhandled_key_event_manager));
    assertEquals(child, ReflectionHelpers.callInstanceMethod(child, "dispatchUnhandledKeyEvent",
        ReflectionHelpers.ClassParameter.from(KeyEvent.class, down)));
    assertEquals("[platform]", heard.toString());
  }

  @Test
  public void below28TheNewestListenerTakesTheDownAndItsTargetGetsTheUp() {
    sdk(27);
    c.a(child, listener("older", true));
    c.a(child, listener("newer", false));
    c.a(child, listener("newest", true));
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);

    // An up with no down before it finds no target, so it is not handled.
    assertFalse("no down was dispatched yet", c.a(root, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    // Only "newest" is heard, so the last listener added is asked first and the older ones are not
    // asked once it takes the down.
    assertTrue(c.b(root, down));
    assertEquals("[newest]", heard.toString());
    assertTrue(c.a(root, up));
    assertEquals("[newest, newest]", heard.toString());
    // Passing the same up object a second time is expected to return false.
    assertFalse("the same event is handled once", c.a(root, up));
    // The earlier up cleared the target, so a fresh up finds none.
    assertFalse("the up took the target", c.a(root, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
  }

  @Test
  public void below28ChildrenAreOfferedBeforeTheirParentAndAModifierDownIsNotRemembered() {
    sdk(27);
    c.a(child, listener("child", false));
    // The child's listener declines, so the down is not handled and the following up has no
    // target.
    assertFalse(c.b(root, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    assertFalse(c.a(root, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

    c.a(root, listener("root", true));
    // The shift down is offered to child first, which declines, then root, which takes it; heard
    // ends as [child, child, root] because neither up reaches a listener.
    assertTrue(c.b(root, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)));
    assertFalse(c.a(root, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT)));
    assertEquals("[child, child, root]", heard.toString());
  }

  /**
   * Builds a listener that adds name to heard on every call and always returns the fixed handles
   * answer.
   */
  private c.a_2 listener(final String name, final boolean handles) {
    return new c.a_2() {
      @Override
      public boolean a(View view, KeyEvent event) {
        heard.add(name);
        return handles;
      }
    };
  }
}
