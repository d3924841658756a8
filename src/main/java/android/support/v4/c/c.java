/*
 * Static View helpers that call the platform method when the running API level has it and
 * otherwise fall back to map- or tag-based storage. They cover transition names, the
 * overlapping-rendering and attached-to-window checks, and unhandled key event listeners. Below
 * API 28, adding a listener puts it in the view's tag list, and a view's first listener adds the
 * view to a shared weak list. UnhandledKeyEventManager is kept one per view it is asked for, in
 * that view's tag. On each key down it rebuilds from the shared list the set of candidate views
 * and their ancestors, then searches the tree for the deepest view whose listener consumes the
 * event. It remembers that view per key code, so later events for the key go straight to it.
 */
package android.support.v4.c;

import android.os.Build;
import android.support.compat.R;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class c {
  private static final AtomicInteger a = new AtomicInteger(1);
  private static WeakHashMap c_3 = null;
  // Fallback storage for transition names before API 21
  private static WeakHashMap transitionNames;
  private static boolean d = false;

  public interface a_2 {
    boolean a(View view, KeyEvent event);
  }

  /**
   * From API 21 the name goes to the platform. Below that, the map is created on first use, and
   * because it is weak-keyed the entry goes away once the view is collected.
   */
  public static void a(View view, String transitionName) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      view.setTransitionName(transitionName);
    } else {
      if (transitionNames == null) {
        transitionNames = new WeakHashMap();
      }
      transitionNames.put(view, transitionName);
    }
  }

  /**
   * Below API 21 this returns null if no name was ever set on any view, since the map doesn't
   * exist yet.
   */
  public static String a(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return view.getTransitionName();
    } else {
      if (transitionNames == null)
        return null;
      return (String) transitionNames.get(view);
    }
  }

  /**
   * Before API 16 there is no way to ask, so it reports true, which is also what a plain View
   * returns by default.
   */
  public static boolean b(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      return view.hasOverlappingRendering();
    else
      return true;
  }

  /**
   * Before API 19 a non-null window token stands in for being attached. dispatchToStoredTarget
   * uses this to skip stored views that have left the window.
   */
  public static boolean c(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      return view.isAttachedToWindow();
    else
      return view.getWindowToken() != null;
  }

  /**
   * From API 28 the platform keeps the listener. Below it the listener joins the view's tag list,
   * and the view's first listener records the view for the managers to search.
   */
  public static void a(View view, final a_2 listener) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // The wrapper forwards the platform's view and event unchanged to the support listener.
      view.addOnUnhandledKeyEventListener(new View.OnUnhandledKeyEventListener() {
        @Override
        public boolean onUnhandledKeyEvent(View v, KeyEvent event) {
          return listener.a(v, event);
        }
      });
    } else {
      // The list lives in a tag so it stays with the view, and it is created on the first add.
      ArrayList listeners = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
      if (listeners == null) {
        listeners = new ArrayList();
        view.setTag(R.id.tag_unhandled_key_listeners, listeners);
      }
      listeners.add(listener);
      // Only the first listener records the view, so each view enters the shared list once however
      // many listeners it gets. The list is locked because rebuildCandidates reads it under the
      // same lock.
      if (listeners.size() == 1) {
        synchronized (UnhandledKeyEventManager.viewsWithListeners) {
          UnhandledKeyEventManager.viewsWithListeners.add(new WeakReference(view));
        }
      }
    }
  }

  /**
   * Replays an event to the view that consumed the earlier down event for the same key. On API 28
   * and later the platform does this, so it reports false.
   */
  static boolean a(View view, KeyEvent event) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      return false;
    else
      return UnhandledKeyEventManager.forView(view).dispatchToStoredTarget(event);
  }

  /**
   * Runs the tree search from view for an unhandled event, and reports false on API 28 and later,
   * where the platform listener path is used.
   */
  static boolean b(View view, KeyEvent event) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      return false;
    else
      return UnhandledKeyEventManager.forView(view).dispatch(view, event);
  }

  static class UnhandledKeyEventManager {

    /**
     * Shared by all managers: weak references to each view that got a first listener below API 28.
     * rebuildCandidates prunes references whose view was collected.
     */
    private static final ArrayList viewsWithListeners = new ArrayList();
    /**
     * Views with listeners plus all their View ancestors, used as a set (every value is TRUE) to
     * prune the tree walk.
     */
    private WeakHashMap candidates = null;

    /**
     * Maps a key code to a weak reference to the view that consumed that key's down event.
     */
    private SparseArray pendingTargets = null;
    /**
     * The last event seen by dispatchToStoredTarget, so the same event object isn't delivered
     * twice.
     */
    private WeakReference lastEvent = null;

    private SparseArray getPendingTargets() {
      if (pendingTargets == null) {
        pendingTargets = new SparseArray();
      }
      return pendingTargets;
    }

    static UnhandledKeyEventManager forView(View view) {
      UnhandledKeyEventManager manager = (UnhandledKeyEventManager) view.getTag(R.id.tag_unhandled_key_event_manager);
      if (manager == null) {
        manager = new UnhandledKeyEventManager();
        view.setTag(R.id.tag_unhandled_key_event_manager, manager);
      }
      return manager;
    }

    /**
     * Only a down event rebuilds the candidates, so later events for that key search the set built
     * at the down. Modifier keys are never stored as pending targets. The method returns whether
     * any listener consumed the event.
     */
    boolean dispatch(View root, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        rebuildCandidates();
      }
      View target = findTarget(root, event);
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        int keyCode = event.getKeyCode();
        if (target != null && !KeyEvent.isModifierKey(keyCode)) {
          getPendingTargets().put(keyCode, new WeakReference(target));
        }
      }
      return target != null;
    }

    /**
     * The search is depth-first with children from the highest index down, so the deepest
     * consuming view wins over its ancestors. A view outside candidates is skipped with its whole
     * subtree, since no listener lies below it.
     */
    private View findTarget(View view, KeyEvent event) {
      if (candidates == null || !candidates.containsKey(view)) {
        return null;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
          View child = findTarget(group.getChildAt(i), event);
          if (child != null) {
            return child;
          }
        }
      }
      if (this.offerToListeners(view, event)) {
        return view;
      } else {
        return null;
      }
    }

    /**
     * On ACTION_UP the pending entry is taken and removed, which ends that key's routing; other
     * actions look it up and keep it. The result is true whenever an entry existed, even if its
     * view is gone or detached and receives nothing. Example: a down on key 29 stored view V; a
     * repeat of 29 goes to V, and the up goes to V and clears 29.
     */
    boolean dispatchToStoredTarget(KeyEvent event) {
      if (lastEvent == null || lastEvent.get() != event) {
        lastEvent = new WeakReference(event);
        WeakReference reference = null;
        SparseArray pending = getPendingTargets();
        if (event.getAction() == KeyEvent.ACTION_UP) {
          int i = pending.indexOfKey(event.getKeyCode());
          if (i >= 0) {
            reference = (WeakReference) pending.valueAt(i);
            pending.removeAt(i);
          }
        }
        if (reference == null) {
          reference = (WeakReference) pending.get(event.getKeyCode());
        }
        if (reference != null) {
          View view = (View) reference.get();
          if (view != null && c.c(view)) {
            this.offerToListeners(view, event);
          }
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    /**
     * Listeners are tried newest first, and the first that returns true stops the rest.
     */
    private boolean offerToListeners(View view, KeyEvent event) {
      ArrayList listeners = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
      if (listeners != null) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
          if (((a_2) listeners.get(i)).a(view, event)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Clears the candidates, then refills them from the shared list under its lock, walking each
     * live view's parents up while the parent is a View. If the shared list is empty it returns
     * after clearing, and findTarget then finds nothing.
     */
    private void rebuildCandidates() {
      if (candidates != null) {
        candidates.clear();
      }
      if (viewsWithListeners.isEmpty()) {
        return;
      } else {
        synchronized (viewsWithListeners) {
          if (candidates == null) {
            candidates = new WeakHashMap();
          }
          // Iterating backwards lets remove(i) drop a collected entry without shifting entries not
          // yet visited.
          int i = viewsWithListeners.size() - 1;
          while (i >= 0) {
            View view = (View) ((WeakReference) viewsWithListeners.get(i)).get();
            if (view == null) {
              viewsWithListeners.remove(i);
            } else {
              candidates.put(view, Boolean.TRUE);
              for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                candidates.put(parent, Boolean.TRUE);
              }
            }
            i--;
          }
        }
      }
    }
  }

}
