/*
 * Runs the map screen by coordinating three fragments from the layout (map, point info panel,
 * navigation drawer) with the toolbar, floating buttons, ads and dialogs. Selecting a point goes
 * through setCurrentPoint, which passes the point to the map and point fragments. It also fills in
 * the point on a background executor, reverse-geocoding an empty address, and then calls itself
 * again on the UI thread with the result. The executor is created in onStart, shut down in onStop
 * and rebuilt by execute once terminated. On Android M and later, fine location is requested at
 * creation, and the result is stored both here and in the map fragment. Launch intent extras drive
 * notification handling, ad setup and the first map position once the map loads.
 */
package com.ixmeno.wifi.gui.map;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.ads.AdsHelper;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.exchange.tapjoy.TapjoyUtils;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.common.IMyReviewActivity;
import com.ixmeno.lib.gui.common.IReviewManagerActivity;
import com.ixmeno.lib.gui.utils.StreeViewCache;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.wifi.gui.NetworksActivity;
import com.ixmeno.wifi.gui.SpeedTestActivity;
import com.ixmeno.wifi.gui.material.fab.FloatingActionButton;
import com.ixmeno.wifi.gui.material.materialdialogs.MaterialFilterAdapter;
import com.ixmeno.wifi.gui.material.materialdialogs.MaterialFilterListDialog;
import com.ixmeno.wifi.gui.navdrawer.NavDrawerFragment;
import com.ixmeno.wifi_new.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the map-loaded callback, as the drawer callback and as the cancel listener for
 * the Play services error dialog, so cancelling that dialog finishes the activity.
 */
public class MainMapActivity extends GrandActivityActionBar implements IExecutorActivity, IMyReviewActivity, IReviewManagerActivity, GoogleMap.OnMapLoadedCallback, DialogInterface.OnCancelListener, NavDrawerFragment.NavigationDrawerCallbacks {

    private IxmenoIntAd oIxmenoAds;
    /**
     * Two-thread pool for background work such as filling points; null until the first onStart and
     * shut down in every onStop.
     */
    private ExecutorService oExecutor;
    private NavDrawerFragment oDrawerFragment;
    private Toolbar oToolbar;

    /**
     * Request code for the purchase screen; onActivityResult handles only the voice code itself
     * and passes this one on to super.
     */
    private static final int REQ_MARKET = 0;
    private String sActivityForLaunch;
    private LayoutInflater lInflater;

    private InputMethodManager inputManager;

    private MapFragment oMapFragment;
    private PointFragment oPointFragment;

    private FloatingActionButton oFabInfo;
    private FloatingActionButton oFabMyloc;
    private Button oAdBlockButton;
    private FrameLayout oFabInfoContainer;

    private EditText mSearchEditText;


    private MaterialFilterListDialog materialFilterListDialog;
    /**
     * Point whose details are shown; null means no point is selected, and onBackPressed clears it
     * before leaving the screen.
     */
    private Point oCurrentPoint;

    public static final int ACT_PICTURES = 301;

    private AdsHelper adsHelper;
    /**
     * Set when the launch intent carries a non-empty act_pend_id; passed to the ads helper so ad
     * setup knows the screen was opened from a notification.
     */
    private boolean handlingNotification;
    private boolean isShowInterstitial = false;
    boolean isVoiceSearchPresent;
    /**
     * Built with the default locale in onCreate and only used from executor threads, because
     * reverse geocoding blocks.
     */
    private Geocoder geocoder;

    /**
     * Saved-state keys: the first holds the point fragment reference, the second holds the current
     * point's state bundle.
     */
    private static final String KEY_POINT_FRAGMENT = "POINTFRAGMENT";
    private static final String KEY_BUNDLE_CURRENT_POINT = "point";

    /**
     * Request code matched in onActivityResult to pick up speech recognition results.
     */
    private static final int REQUEST_CODE_VOICE = 343;

    /**
     * True below Android M, where location permission is granted at install; on M and later it
     * starts false and is set from the result for request code 1.
     */
    private boolean LOCATION_PERMISSION = false;

    /**
     * Returns the live pool, which is null before the first onStart and shut down after onStop.
     */
    @Override
    public ExecutorService getExecutor() {
        return oExecutor;
    }

    /**
     * Requires onStart to have created the pool. Once a shut-down pool has terminated, it is
     * replaced with a new two-thread pool. A pool that is shut down but still finishing tasks
     * rejects the submit; that exception is caught and logged, and true is returned in every case.
     */
    @Override
    public boolean execute(Runnable oRunnable) {
        if (oExecutor.isTerminated()) {
            oExecutor = Executors.newScheduledThreadPool(2);
        }
        try {
            oExecutor.submit(oRunnable);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runtime permissions only exist from API 23, so older devices count location as already
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LOCATION_PERMISSION = true;
        }
        bHasParentActivity = true;

        geocoder = new Geocoder(this, Locale.getDefault());

        // The keep-screen-on flag is added to the window before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setTitleName(getString(R.string.map_header));
        setContentView(R.layout.activity_map_new);

        // Must come after setContentView, because it looks up fragments and views from the
        // inflated layout. It also assigns oMapFragment, which the permission result handler
        // writes to.
        initViews();
        // Asks for fine location with request code 1, the only code onRequestPermissionsResult
        // handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkPermissions();
        //Init Maps
        MapsInitializer.initialize(this);

        EventCollector.createEventActivityOpen(ACTIVITIES.ACT_MAP);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initImageLoader();

        // Only a recreated activity has a saved point and point fragment to restore.
        if (savedInstanceState != null) {
            restorePointFromBundle(savedInstanceState);
        }

        // Turns off connection reuse for the platform HttpURLConnection for the whole process.
        System.setProperty("http.keepAlive", "false");

        TapjoyUtils.connectTapjoy(this);

        adsHelper = new AdsHelper(this);
        adsHelper.loadInterstirial(true, true);
        // Must run before initAdsOnCreate, because it sets handlingNotification, which that call
        // receives.
        handleNotificationClickAndAds();
        adsHelper.initAdsOnCreate(handlingNotification, getIntent().getExtras());
    }

    /**
     * Logs every key and value of the bundle at error level between start and end markers, or logs
     * "No bundle" for null.
     */
    public void logBundle(Bundle bundle) {
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();

            Log.e("Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e("[" + key + "=" + bundle.get(key) + "]");
            }
            Log.e("Dumping Intent end");
        } else {
            Log.e("No bundle");
        }
    }

    /**
     * Sets up the Universal Image Loader singleton with a weakly referenced memory cache, one
     * loading thread and at most one cached size per image.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration oUILConfig =
                new ImageLoaderConfiguration.Builder(this)
                        .denyCacheImageMultipleSizesInMemory()
                        .memoryCache(new WeakMemoryCache())
                        .threadPoolSize(1)
                        .build();

        ImageLoader.getInstance().init(oUILConfig);
    }

    /**
     * Requests the permission only when it is not yet granted; the answer arrives in
     * onRequestPermissionsResult with code 1.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Acts only when the permission is missing and the system says a rationale should be shown;
     * otherwise nothing happens. The dialog's button requests with code 3, which matches no case
     * in onRequestPermissionsResult, so neither permission flag changes for it.
     */
    private void checkPermissionsNetworks() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.speedtest_cell_traffic_warning_title))
                        .setMessage(getString(R.string.disclamer_external_fine_location))
                        .setCancelable(true)
                        .setPositiveButton(R.string.tutorial_next, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainMapActivity.this,
                                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                        3);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty results array, as happens when the request is interrupted, counts as
            // denied. The flag is mirrored into the map fragment so both read the same value.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LOCATION_PERMISSION = true;
                    oMapFragment.LOCATION_PERMISSION = true;
                } else {
                    LOCATION_PERMISSION = false;
                    oMapFragment.LOCATION_PERMISSION = false;
                }
                return;
            }
        }
    }

    private void initViews() {

        oMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_panel);
        oPointFragment = (PointFragment) getSupportFragmentManager().findFragmentById(R.id.point_panel);
        oDrawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // The drawer fragment is set up with the drawer layout before the toolbar listener below
        // uses oDrawerLayout.
        oDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        oDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        oToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(oToolbar);
        oToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon toggles the drawer; opening it also hides the point panel,
                // but only once that fragment has been added.
                if (oDrawerLayout.isDrawerOpen(Gravity.LEFT))
                    oDrawerLayout.closeDrawer(Gravity.LEFT);
                else {
                    oDrawerLayout.openDrawer(Gravity.LEFT);
                    if (oPointFragment!= null && oPointFragment.isAdded())
                        oPointFragment.hide();
                }
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        oFabMyloc = (FloatingActionButton) findViewById(R.id.fab_myloc);
        oFabInfo = (FloatingActionButton) findViewById(R.id.fab_info);
        // Stays invisible until moveMyLocFabUp shows it, which happens when a point panel or route
        // view is open.
        oFabInfo.setVisibility(View.INVISIBLE);

        oFabMyloc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(oMapFragment!=null) oMapFragment.gotoMyPlacement();

            }
        });

        oFabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens reviews through the point fragment; this relies on oPointFragment already
                // existing, which moveMyLocFabUp usually ensures before the button shows.
                oPointFragment.fragOpenReviews();
            }
        });
    }

    /**
     * Recovers the point fragment saved with putFragment and the point's state bundle. Because
     * oCurrentPoint is assigned before setCurrentPoint is called with that same object, no
     * background fill starts; the point is only pushed to the map and point fragments again.
     */
    private void restorePointFromBundle(Bundle bundle) {
        if (bundle.containsKey(KEY_POINT_FRAGMENT)) {
            Fragment fragment = getSupportFragmentManager().getFragment(bundle, KEY_POINT_FRAGMENT);
            if (fragment instanceof PointFragment) {
                oPointFragment = (PointFragment) fragment;
                // A saved point fragment means a panel was open, so the floating buttons are moved
                // back up to match.
                moveMyLocFabUp();
            }
        }
        if (bundle.containsKey(KEY_BUNDLE_CURRENT_POINT)) {
            oCurrentPoint = new Point(bundle.getBundle(KEY_BUNDLE_CURRENT_POINT));
        }
        try {
            setCurrentPoint(oCurrentPoint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Two-button dialog: buy opens the purchase screen, cancel just dismisses.
     */
    public void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.purchase_no_adv_dialog_title))
                .setMessage(getString(R.string.purchase_no_adv_dialog_message))
                .setCancelable(true)
                .setNegativeButton(R.string.purchase_no_adv_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.purchase_no_adv_dialog_btn_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openActivityMarket();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows fixed free and paid point counts when ads have not been bought, and hides the label
     * otherwise; any exception, such as a missing view, is only logged.
     */
    private void showStatistics() {
        try {
            if (!SettingsCommon.bNoAdvPurchased) {
                TextView freeStat = (TextView) findViewById(R.id.tv_free_points);
                freeStat.setText(getString(R.string.map_activity_statistics_free) + " " + "150 000" + "\n" +
                        getString(R.string.map_activity_statistics_payed) + " " + "1 000 000");

            } else {
                findViewById(R.id.tv_free_points).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Only one result is asked for, which is why onActivityResult reads index 0.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(intent, REQUEST_CODE_VOICE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // onStop shuts the pool down, so a returning activity needs a new one before any execute
        // call.
        if(oExecutor==null ||  oExecutor.isShutdown()) oExecutor = Executors.newScheduledThreadPool(2);
        // Adds a map fragment only if the layout did not supply one.
        initMap();
        super.onStart();
        // This global registration of the package-specific REFRESH_SPOTS action is paired with
        // unregisterReceiver in onStop.
        registerReceiver(oReceiver, new IntentFilter(getPackageName()+".intents.REFRESH_SPOTS"));
    }

    @Override
    protected void onStop() {
        // Street view cache is cleared each time the screen stops.
        StreeViewCache.destroy();
        super.onStop();
        // shutdown lets tasks already queued finish but makes further submits fail until onStart
        // builds a new pool.
        oExecutor.shutdown();
        unregisterReceiver(oReceiver);
    }

    /**
     * The same instance is registered globally in onStart and with LocalBroadcastManager in
     * onResume; the two registrations are separate, and each is removed by its own counterpart.
     */
    private BroadcastReceiver oReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(oReceiver,new IntentFilter("cchcker-chekr"));
        // Buying the ad-free option takes effect on resume: the banner is hidden and
        // isShowInterstitial is set.
        if(SettingsCommon.bNoAdvPurchased){
            removeAdv();
           adBlockButton(false);
        }
    }

    @Override
    protected void onPause() {
        // onResume registers the local receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(oReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle oState) {
        // The point is stored as its own state bundle, and the fragment as a manager reference, so
        // restorePointFromBundle can rebuild both.
        if (oCurrentPoint != null) {
            oState.putBundle(KEY_BUNDLE_CURRENT_POINT, oCurrentPoint.getState());
        }
        if (getSupportFragmentManager() != null && oPointFragment != null) {
            getSupportFragmentManager().putFragment(oState, KEY_POINT_FRAGMENT, oPointFragment);
        }

        super.onSaveInstanceState(oState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful voice result is used; its first and only match becomes the map search
        // text.
        if (requestCode == REQUEST_CODE_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            oMapFragment.performSearch(matches.get(0));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void openActivityMarket() {

        // Starts the purchase screen with REQ_MARKET and records its name in sActivityForLaunch.
        sActivityForLaunch = "PurchaseNoAdvActivity.class";
        startActivityForResult(new Intent(MainMapActivity.this, PurchaseNoAdvActivity.class), REQ_MARKET);
    }

    private void removeAdv() {
        adsHelper.hideBanner();
        isShowInterstitial = true;
    }

    private void initMap() {
        if (oMapFragment == null) {
            // Fallback for when the layout provides no map fragment: a new one replaces the
            // contents of the map panel.
            oMapFragment = new MapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.map_panel, oMapFragment)
                    .commit();

        }
    }

    private void initPointInfo() {
        if (oPointFragment == null) {
            oPointFragment = new PointFragment();

            // commitNow attaches the new fragment synchronously and hidden, so setCurrentPoint can
            // call it right after this returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.point_panel, oPointFragment)
                    .hide(oPointFragment)
                    .commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the open point, then gives the ads helper a chance to
        // show an exit interstitial; the default back action runs only when no ad was shown.
        if (oDrawerLayout.isDrawerOpen(Gravity.LEFT))
            oDrawerLayout.closeDrawer(Gravity.LEFT);
        else if (oCurrentPoint != null) {    //если открыта инфа о точке, то закрываем ее
            setCurrentPoint(null);
        } else if (!adsHelper.showIntAdAtFinish())
            super.onBackPressed();
    }

    private void showFilterMenu() {

        // Lists the point_show_modes labels and marks the map fragment's current filter in the
        // list.
        MaterialFilterListDialog.Builder builder = new MaterialFilterListDialog.Builder(this, getString(R.string.filter_menu_title), new String[]{"1", "2"});
        builder.setAdapter(new MaterialFilterAdapter(this, getResources().getStringArray(R.array.point_show_modes), oMapFragment.getFilter(),
                new MaterialFilterAdapter.ActionListener() {
                    @Override
                    public void onClick(int position) {
                        // Labels and values are parallel arrays: for example, picking position 2
                        // parses the third entry of point_show_val as the filter and stores that
                        // same string in preferences.
                        String[] aMenuVal = getResources().getStringArray(R.array.point_show_val);

                        int nFilterVal = Integer.parseInt(aMenuVal[position]);
                        Log.d("SELECTED pos = " + position + " ITEM = " + nFilterVal);
                        oMapFragment.setFilter(nFilterVal);
                        //save the filter value
                        (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).edit().putString("com.ixmeno.wifi.preference.point_show_mode", aMenuVal[position]).commit();
                        if (materialFilterListDialog != null)
                            materialFilterListDialog.hide();
                    }
                }
        ));
        materialFilterListDialog = builder.build();
        materialFilterListDialog.show();
    }

    /**
     * A point whose reference differs from the current one replaces it. A non-null new point is
     * then filled on the executor; the fill calls this method again on the UI thread, and that
     * call starts another round because the filled point is a new object.
     */
    public void setCurrentPoint(Point oPoint) {
        if (oPoint != oCurrentPoint) {
            oCurrentPoint = oPoint;

            if (oCurrentPoint != null) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        GeoManager oManager = new GeoManager(MainMapActivity.this.getApplicationContext());
                        // Per Point.equals, the filled result is used only if it still matches the
                        // current point, so a result for a point the user has since left is
                        // dropped.
                        final Point oFilledPoint = oManager.getFilledPoint(oCurrentPoint);
                        if (oFilledPoint != null && oFilledPoint.equals(oCurrentPoint)) {
                            // The address is only looked up when it is empty.
                            // Geocoder.getFromLocation blocks, which is why this runs on the
                            // executor.
                            if (oFilledPoint.sAddress.equals("")) {
                                try {
                                    List<Address> addresses = geocoder.getFromLocation(
                                            oFilledPoint.getLocation().getLatitude(),
                                            oFilledPoint.getLocation().getLongitude(),
                                            1);
                                    if (addresses != null && addresses.size() > 0) {
                                        Address address = addresses.get(0);
                                        Log.d("marten adress " + address.toString());
                                        // build the address from street, house number, locality and country

                                        if (address.getThoroughfare() != null && !address.getThoroughfare().isEmpty()) {
                                            String street = address.getThoroughfare();
                                            oFilledPoint.sAddress += street;
                                        }
                                        if (address.getFeatureName() != null && !address.getFeatureName().isEmpty()) {
                                            String housenumber = address.getFeatureName();
                                            oFilledPoint.sAddress += " " + housenumber;
                                        }
                                        if (address.getLocality() != null && !address.getLocality().isEmpty()) {
                                            String locality = address.getLocality();
                                            oFilledPoint.sAddress += ", " + locality;
                                        }

                                        if (address.getCountryName() != null && !address.getCountryName().isEmpty()) {
                                            String country = address.getCountryName();
                                            oFilledPoint.sAddress += ", " + country;
                                        }

                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("marten Point adress"+oFilledPoint.sAddress);
                                    setCurrentPoint(oFilledPoint);
                                }
                            });

                        }
                    }
                });
            }
        }
        // Runs whether or not the point changed, so passing the same point again refreshes both
        // fragments; the point fragment is created the first time it is needed.
        if (oMapFragment != null)
            oMapFragment.setCurrentPoint(oPoint);
        if (oPointFragment == null) {
            initPointInfo();
        }
        oPointFragment.setCurrentPoint(oPoint);
    }

    @Override
    public Point getCurrentPoint() {
        return oCurrentPoint;
    }

    /**
     * Passes the point as its toString text under current_point; does nothing when no point is
     * selected.
     */
    @Override
    public void openMyReview() {
        if (oCurrentPoint != null) {
            Intent intent = new Intent(this, MyReviewActivity.class);
            intent.putExtra("current_point", oCurrentPoint.toString());
            startActivity(intent);
        }
    }

    @Override
    public void openReviews() {
        if (oCurrentPoint != null) {
            Intent intent = new Intent(this, ReviewsActivity.class);
            intent.putExtra("current_point", oCurrentPoint.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_to_review_in, R.anim.slide_to_review_out);
        }
    }

    @Override
    public boolean hasRoutingManager() {
        return true;
    }

    /**
     * Hands the point fragment to the map for routing and raises the floating buttons so they stay
     * clear of it.
     */
    @Override
    public void openRoutes() {
        oMapFragment.openRoutes(oPointFragment);
        moveMyLocFabUp();
        setupClearRoutesFabOnTheEdge();

    }

    public void hideRoutes() {
        oMapFragment.hideRoutes();
        hideClearRoutesFab();
    }

    @Override
    public void setSpotType(int nType) {

    }

    /**
     * Expects oPointFragment to exist, which setCurrentPoint guarantees after its first call.
     */
    public void showPointInfoPanel() {
        hideClearRoutesFab();
        oPointFragment.show();

    }

    public void hidePointInfoPanel() {
        hideClearRoutesFab();
        oPointFragment.hide();


    }

    public void showFabInfo(int height) {

    }

    public void hideFabInfo() {
    }

    /**
     * The launch extras are checked in priority order. A JSON goto_location point is set on the
     * map fragment directly, without going through this activity's setCurrentPoint; otherwise
     * goto_mylocation or open_map moves the map to the device position, the latter with the
     * argument 8. A malformed JSON string is logged and nothing else happens.
     */
    @Override
    public void onMapLoaded() {
        String sPoint = getIntent().getStringExtra("goto_location");
        if (sPoint != null) {
            try {
                oMapFragment.setCurrentPoint(new Point(new JSONObject(sPoint)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getIntent().getBooleanExtra("goto_mylocation", false)) {
            oMapFragment.gotoMyPlacement();
        } else if (getIntent().getBooleanExtra("open_map", false)) {
            oMapFragment.gotoMyPlacement(8);
        }
    }

    public void moveMyLocFabUp() {
        // oFabInfo is assigned in initViews together with oFabMyloc, so checking one null covers
        // both.
        if (oFabMyloc != null) {
            oFabMyloc.setVisibility(View.VISIBLE);
            oFabMyloc.moveAbove(true);
            oFabInfo.setVisibility(View.VISIBLE);
            oFabInfo.moveInfoUp();
        }
    }

    /**
     * Reverses moveMyLocFabUp: both buttons move back down and the info button is hidden.
     */
    public void moveMyLocFabDown() {

        if (oFabMyloc != null) {
            oFabMyloc.moveAbove(false);
            oFabInfo.moveInfoDown();
            oFabInfo.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Moves the location button down and removes it from the layout with GONE; showMyLockFab
     * undoes this.
     */
    public void hideMyLocFab() {
        if (oFabMyloc != null) {
            oFabMyloc.moveDown();
            oFabMyloc.setVisibility(View.GONE);
        }
    }

    public void showMyLockFab() {
        if (oFabMyloc != null) {
            oFabMyloc.moveUp();
            oFabMyloc.setVisibility(View.VISIBLE);
        }
    }

    public void setupRoutesFabOnTheEdge() {
    }

    public void setupClearRoutesFabOnTheEdge() {
    }

    public void hideRoutesFab() {
    }

    public void hideClearRoutesFab() {
    }

    public void hideSearchView(Boolean bHide) {
    }

    /**
     * Returns true only when Play services report success. A recoverable error also shows the
     * system dialog, and because its cancel listener is this activity, cancelling that dialog
     * finishes the screen. Other errors return false without a dialog.
     */
    public boolean checkGooglePlayOk(Activity oActivity) {
        boolean bResult = false;
        int nErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(oActivity);
        Log.d("gplay services:" + nErrorCode);
        if (nErrorCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(nErrorCode)) {
                GooglePlayServicesUtil.showErrorDialogFragment(nErrorCode, this, 0, this);
            }
        } else {
            bResult = true;
        }
        return bResult;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    public void adBlockButton(boolean show) {
    }

    /**
     * Reads three launch extras: act_pend_ad1, act_pend_id and act_pend_link. Nothing happens
     * unless act_pend_id is non-empty. A non-empty link is logged as event urg_ plus the name and
     * then opened.
     */
    private void handleNotificationClickAndAds() {
        Bundle oExtras = getIntent().getExtras();
        if (oExtras != null) {
            boolean bShowStartIntFromNotification = false;

            if (oExtras.getBoolean("act_pend_ad1")) {
                bShowStartIntFromNotification = true;
            }
            String sEventName = oExtras.getString("act_pend_id");

            if (sEventName != null && !sEventName.isEmpty()) {

                String sLink = oExtras.getString("act_pend_link");

                if (SettingsCommon.toLog)
                    Toast.makeText(this, "DEBUG: handle notification click:\nname = " + sEventName + " link = " + sLink, Toast.LENGTH_SHORT).show();

                handlingNotification = true;

                if (sLink != null && !sLink.isEmpty()) {
                    EventCollector.createEvent("urg_" + sEventName, "open_" + sLink, Dates.getTimeNow());
                    if (sLink.contains("activity://")) {
                        handleStartActivity(sLink.replace("activity://", ""), bShowStartIntFromNotification);
                    } else {
                        Uri uri = Uri.parse(sLink);
                        try {
                            // Any other link is opened with ACTION_VIEW; a missing handler only
                            // triggers a debug toast.
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            if (SettingsCommon.toLog)
                                Toast.makeText(this, "DEBUG: Activity not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only shows a debug toast, and only when logging is enabled.
     */
    private void handleStartActivity(String sActivityName, boolean bShowStartIntFromNotification) {
        if (SettingsCommon.toLog)
            Toast.makeText(this, "No activity for this action", Toast.LENGTH_SHORT).show();
    }

    /**
     * Drawer positions are turned into string resource ids, which serve as item ids. Three ids
     * open the speed test, networks or purchase screen; any other id is ignored.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        if (oDrawerFragment != null) {
            int nItemId = oDrawerFragment.getItemId(position);
            if (nItemId == R.string.speedtest_header) {
                Intent intent = new Intent(getApplicationContext(), SpeedTestActivity.class);
                startActivity(intent);
            } else
            if(nItemId == R.string.button_networks){
                Intent intent = new Intent(getApplicationContext(), NetworksActivity.class);
                startActivity(intent);
            }else
            if (nItemId == R.string.purchase_no_adv_dialog_title) {
                openActivityMarket();
            }
        }
    }

    /**
     * Opens the purchase screen only when the flag is true.
     */
    @Override
    public void onPremiumClick(boolean click) {
        if (click) {
            openActivityMarket();
        }
    }

    /**
     * Single-button notice about external storage; the button just cancels the dialog.
     */
    private void showDisclamerAferCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.speedtest_cell_traffic_warning_title))
                .setMessage(getString(R.string.disclamer_external_storage))
                .setCancelable(true)
                .setPositiveButton(R.string.tutorial_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
