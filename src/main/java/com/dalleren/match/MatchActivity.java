/*
 * Full-screen activity that hosts the match view. On create it hides the title, sets the layout,
 * gets analytics, starts the Mobile Ads SDK, sends the volume keys to the music stream, keeps the
 * screen on, loads a banner ad and shows a hint toast. Its resume, pause and destroy callbacks
 * forward to the MatchView found by its layout id, which starts or stops rendering and frees
 * sounds.
 */
package com.dalleren.match;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MatchActivity extends Activity {

  private FirebaseAnalytics firebaseAnalytics;
  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature has to come before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Obtain the FirebaseAnalytics instance.
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);


    setContentView(R.layout.activity_match);

    // Initialize the Google Mobile Ads SDK.
    MobileAds.initialize(
        this,
        "ca-app-pub-0000000000000000~0000000000");

    //Translating volume key into game sound.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    //Keeping the screen ON
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    adView = findViewById(R.id.adView);

    // Create an ad request with the test devices.
    AdRequest adRequest =
        new AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("3439603C3C0C5010BAE03BD4D963C27D")
            .addTestDevice("94A8B84CBCA0F78630AD29527B316355")
            .addTestDevice("090718A446FB8D7886548DDF1BE819B7")
            .addTestDevice("FFBA8F2CBBB7B865D98320D90DB2B16B")
        .build();

    // Start loading the ad in the background.
    adView.loadAd(adRequest);

    // This runs on every onCreate, so the hint also shows again when the activity is recreated,
    // for example after a rotation.
    Toast.makeText(this, R.string.slide_the_finger, Toast.LENGTH_LONG).show();

  }

  /**
   * The view is resumed before super. MatchView.resume restarts rendering only if the match is
   * igniting or burning.
   */
  @Override
  protected void onResume() {
    ((MatchView) findViewById(R.id.fullscreen_content)).resume();
    super.onResume();
  }

  @Override
  protected void onPause() {
    ((MatchView) findViewById(R.id.fullscreen_content)).pause();
    super.onPause();
  }

  /**
   * Frees the sound pools of both the view and the scene before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    ((MatchView) findViewById(R.id.fullscreen_content)).release();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

}
