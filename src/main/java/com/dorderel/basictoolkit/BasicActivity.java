package com.dorderel.basictoolkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import android.util.Log;
import android.view.ViewGroup;

import com.dorderel.basictoolkit.listeners.PermissionListener;

import java.util.Locale;

/**
 * A base activity that contains basic methods
 * like onCreate, askForPermissions and translations
 * @see android.app.Activity
 *
 */
public class BasicActivity extends AppCompatActivity {

    protected Context mContext;
    private static final int PERMISSIONS_REQUEST = 697;

    private PermissionListener mListener;

    protected Handler uiHandler, backgroundHandler; // Used to execute snippets on UI thread and also snippets on background

    /**
     * Method called when activity is launched
     *
     * @param savedInstanceState   Bundle with saved state of the activity
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The stored language is applied before a subclass's own onCreate body continues, so
        // layouts it inflates afterwards use that language.
        super.onCreate(savedInstanceState);

        // Set first because the UI handler is built from this context.
        mContext = this;
        uiHandler = new Handler(mContext.getMainLooper());
        HandlerThread background = new HandlerThread(getTag());
        background.start();
        backgroundHandler = new Handler(background.getLooper());

        setLocale();

    }

    @Override
    protected void onDestroy() {
        backgroundHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Calls to system and, depending on permission status, executes listener
     * methods
     *
     * @param permissions   Array of permissions to ask for
     * @param listener  Callback with granted and denied methods
     */
    protected void askForPermissions(String[] permissions, PermissionListener listener) {
        // Kept in a field because the answer arrives later in onRequestPermissionsResult. A second
        // call before then replaces the listener.
        mListener = listener;

        boolean permissionsNeeded = false;
        // Once one permission is found not granted, the flag stays true. An empty array means
        // granted() runs at once.
        for (String permission : permissions) {
            if (!permissionsNeeded && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded = false;
            } else {
                permissionsNeeded = true;
            }
        }
        if (permissionsNeeded) {
            DLog("Requesting permissions");
            // The whole array is requested again, including permissions already granted.
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
        } else {
            DLog("Permissions already granted");
            // Si no sale ningún popup, ejecutar método success
            mListener.granted();
        }
    }

    /**
     * Callback with response of permissions call to system
     *
     * @param requestCode   Integer with request code of action
     * @param permissions   Array of permissions requested
     * @param grantResults  Result array (length, presence)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PERMISSIONS_REQUEST is handled. Other request codes reach no listener.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED;
                }
                // A recreated activity has no listener for the request its previous instance made.
                if (mListener == null) {
                    return;
                }
                if (allGranted) {
                    DLog("Permissions granted");
                    mListener.granted();

                } else {

                    DLog("Permissions denied");
                    mListener.denied();

                }
                return;
            }

            // other 'case' lines to check for other
            // permissions this app might request
        }
    }

    /*
     *  LOGS  ----------------------------
     */

    //TODO: check if this also prints the debug TAG of Basic activity
    protected String getTag() {
        return "BasicActivity";
    }

    /**
     * Only writes when the app is built debuggable. Log and ELog always write.
     */
    protected void DLog(String what) {
        if (isDebugging())
            Log.d(getTag(),what);
    }

    protected boolean isDebugging() {
        // This flag comes from the manifest or the build type, not from a runtime setting.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected void ELog(Exception ex) {
        if (ex!=null)
            Log.e(getTag(), "Error: " + ex.getLocalizedMessage(),ex);
        else
            Log.e(getTag(), "Unknown error");
    }

    protected void Log(String what) {
        Log.i(getTag(),what);
    }

    /**
     * Basic implementation of Transitions to ViewGroups
     *
     * @see com.transitionseverywhere.TransitionManager
     */
    protected void anima(@NonNull ViewGroup v){
        TransitionManager.beginDelayedTransition(v);
    }

    /**
     * Basic implementation of Transitions to ViewGroups
     * with time selector
     *
     * @see com.transitionseverywhere.TransitionManager
     */
    protected void anima(@NonNull ViewGroup v, long duracion){
        Transition t = TransitionManager.getDefaultTransition();
        t.setDuration(duracion);
        TransitionManager.beginDelayedTransition(v, t);
    }

    /**
     * Basic implementation of Transitions to ViewGroups
     * with time selector and listener
     *
     * @see com.transitionseverywhere.TransitionManager
     */
    protected void anima(@NonNull ViewGroup v, long duracion, Transition.TransitionListener listener){
        Transition t = TransitionManager.getDefaultTransition();
        t.setDuration(duracion);
        t.addListener(listener);
        TransitionManager.beginDelayedTransition(v, t);
    }

    /**
     * Looking up our own package should always succeed, so the checked exception is turned into an
     * unchecked one.
     */
    protected int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw  new RuntimeException("Could not get package name: " + e);
        }
    }

    /*
     *  TRANSLATIONS  -------------------------
     */

    public void setLocale() {
        // The saved "locale" preference wins. The device language is only the fallback. Only the
        // language part is kept, so "en_US" becomes "en".
        String loc = Locale.getDefault().getLanguage();
        loc = (new BasicPreferences()).getString(this, "locale", loc);
        Locale locale = new Locale(loc);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // Called by hand so subclasses that override onConfigurationChanged react to the language
        // switch.
        onConfigurationChanged(config);
    }

    private void setLocale(String languageToLoad) {
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        onConfigurationChanged(config);
    }

    /**
     * Saves first so the next onCreate reads back the same language, then applies it now.
     */
    private void setLocaleSettings(String locale) {
        BasicPreferences prefs = new BasicPreferences();

        prefs.put(this, "locale", locale);
        setLocale(locale);

    }
}
