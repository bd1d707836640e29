/*
 * Base activity that sets up the context, asks for storage and phone-state permissions on create
 * and logs whether they were granted. interstitial limits its ad step to once an hour with a
 * timestamp shared by every instance. ad and anima wrap calls so that exceptions are logged
 * instead of thrown.
 */
package com.lansaza.downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dorderel.basictoolkit.BasicActivity;
import com.dorderel.basictoolkit.listeners.PermissionListener;

@SuppressLint("Registered")
public abstract class FDActivity extends BasicActivity {
  private static final String TAG = "FDActivity";
  /**
   * Static, so all subclasses share one limit. It starts at 0, so the first call always gets
   * through.
   */
  private static long lastAdShown = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // mContext comes from BasicActivity and is set before init and before the permission request.
    mContext = this;
    init();

    askForPermissions(new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
          }, new PermissionListener() {
      @Override
      public void granted() {
        DLog("Granted");
      }

      @Override
      public void denied() {
        DLog("Denied");
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  protected abstract View getRoot();

  private void init() {

  }

  void loadBanner() {
  }

  protected void interstitial(){
    Log.i(TAG, "StartWall");
    // at most once per hour
    if (((System.currentTimeMillis() - FDActivity.lastAdShown) >= (1000 * 60 * 60))) {
      // The timestamp is updated as soon as the check passes, so calls within the next hour are
      // skipped.
      FDActivity.lastAdShown = System.currentTimeMillis();
      Log.i(TAG, "ShowAd");
    }
  }

  /**
   * Any exception from interstitial is logged and then dropped.
   */
  protected static void ad(FDActivity a){
    try {
      a.interstitial();
    }catch(Exception ex){
      Log.e(TAG, "Error: " + ex.getLocalizedMessage());
      ex.printStackTrace();
    }
  }

  /**
   * The view found by id is used as a ViewGroup and passed to the anima(ViewGroup) overload. A
   * failure, such as an id for a view of another type, goes to ELog.
   */
  protected void anima(int id){
    try {
      ViewGroup g = findViewById(id);
      anima(g);
    }catch(Exception ex){
      ELog(ex);
    }
  }
}
