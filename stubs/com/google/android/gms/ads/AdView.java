package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view, which is not rebuilt here: an empty view that keeps
 * the last request it was given and shows no ad.
 */
public class AdView extends View {
  private AdRequest request;

  public AdView(Context context, AttributeSet attrs) {
    // The ad size and unit id that the library reads from the attributes are not read here.
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    this.request = request;
  }
}
