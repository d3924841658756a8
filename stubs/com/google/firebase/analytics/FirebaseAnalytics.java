package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt here: one instance per process that
 * sends nothing.
 */
public class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  private FirebaseAnalytics() {
  }

  /**
   * The context is ignored here; the library builds its instance from it.
   */
  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }
}
