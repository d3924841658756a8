package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's entry point, which is not rebuilt here: initialising only records
 * the application id.
 */
public class MobileAds {
  private static String applicationId;

  /** Initialises the ads for the given application id. */
  public static void initialize(Context context, String applicationId) {
    // The context is ignored here; the library uses it to start its SDK.
    MobileAds.applicationId = applicationId;
  }
}
