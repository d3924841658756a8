package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's request: it holds the test device ids that its builder was given.
 */
public class AdRequest {
  private final List<String> testDevices;

  private AdRequest(List<String> testDevices) {
    this.testDevices = testDevices;
  }

  public static class Builder {
    private final List<String> testDevices = new ArrayList<String>();

    /** Adds a test device id. */
    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(new ArrayList<String>(testDevices));
    }
  }
}
