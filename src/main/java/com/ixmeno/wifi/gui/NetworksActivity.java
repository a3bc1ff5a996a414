/*
 * Shows the list of networks handled by IxmenoNetworkListView, which is created only once
 * fine-location permission is available. That happens at once below Android M, and otherwise after
 * request code 1 is granted. Lifecycle and saved-state events go to the list only once it is set.
 * In the free version an interstitial is shown at the same point the list is set up. Password and
 * menu results from other code are passed into the list, and drawer positions 0 and 2 show toasts.
 */
package com.ixmeno.wifi.gui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.ads.AdsHelper;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.IxmenoNetworkListView;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi_new.R;

/**
 * Основной экран для списка сетей под управлением IxmenoNetworkListView.
 * Передаёт в список результаты выбора в меню и ввода пароля.
 * */


public class NetworksActivity extends GrandActivityActionBar implements SwipeRefreshLayout.OnRefreshListener{

    @Override
    public void onRefresh() {

    }

    /** результат ввода пароля */
    public static final int ACT_PASSWORD = 4242;
    /** результат возврата меню */
    public static final int ACT_MENU = 300;

    /** основной элемент: список сетей */
    private IxmenoNetworkListView oNetList;
    /** наш баннер */
    private IxmenoIntAd oIxmenoAds;
    private SwipeRefreshLayout mSRefreshLayout;

    /*****************************************************************************************************/
    @Override
    protected void onCreate(Bundle oSavedInstanceState) {
        Log.i("Creating activity");
        bHasParentActivity = true;
        //Forcing the screen to always on, when this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(oSavedInstanceState);
        setTitleName(getString(R.string.networks_header));
        setContentView(R.layout.activity_networks);

        // Before Android M location access comes with installation, so the list is built at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initNetworksList();
            if (!SettingsCommon.bNoAdvPurchased)
            {
                AdsHelper adsHelper = new AdsHelper(this);

                adsHelper.showInterstitialOnModuleActivity();
            }
        }
        else
            checkPermissions();

        // initialize our Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must come first; until then getSupportActionBar has no toolbar to
        // return.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Without the permission the list stays unset until onRequestPermissionsResult. With it, the
     * list and the ad are set up at once.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            initNetworksList();
            if (!SettingsCommon.bNoAdvPurchased)
            {
                AdsHelper adsHelper = new AdsHelper(this);

                adsHelper.showInterstitialOnModuleActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, sent from checkPermissions, is handled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    initNetworksList();
                    // The lifecycle onStart already ran while oNetList was null, so the list
                    // gets its start here.
                    oNetList.onStart();
                    if (!SettingsCommon.bNoAdvPurchased)
                    {
                        AdsHelper adsHelper = new AdsHelper(this);

                        adsHelper.showInterstitialOnModuleActivity();
                    }
                } else {

                    // permission denied: explain and leave the screen
                    showDisclamerAferCancel();
                }
                return;
            }
        }
    }

    /*****************************************************************************************************/
    @Override
    protected void onStart() {
        Log.i("starting activity");
        super.onStart();
        // oNetList is null until permission is available, so each lifecycle callback checks for
        // it.
        if (oNetList!=null)
            oNetList.onStart();
    }



    /*****************************************************************************************************/
    @Override
    protected void onResume() {
        // The list is resumed before super.onResume and paused before super.onPause.
        if (oNetList!=null)
            oNetList.onResume();
        super.onResume();
    }

    /*****************************************************************************************************/
    @Override
    protected void onPause() {
        if (oNetList!=null)
            oNetList.onPause();
        super.onPause();
    }

    /*****************************************************************************************************/
    @Override
    protected void onStop() {
        Log.i("starting activity");
        //Stopping the network list when the activity stops
        if (oNetList!=null)
            oNetList.onStop();

        super.onStop();
    }

    /*****************************************************************************************************/
    @Override
    protected void onSaveInstanceState(Bundle oState) {
        super.onSaveInstanceState(oState);
        Log.i("save instance state");
        // Nothing from the list is saved while it is unset, for example while the permission
        // request is still open.
        if (oNetList!=null)
            oNetList.saveState(oState);
    }

    /*****************************************************************************************************/
    @Override
    protected void onRestoreInstanceState(Bundle oState) {
        super.onRestoreInstanceState(oState);
        Log.i("restore instance state");
        if (oNetList!=null)
            oNetList.restoreState(oState);
    }

    /**
     * Looks up the list declared in activity_networks and sets tv_no_data as its empty view.
     */
    private void initNetworksList() {
        //List initialization
        oNetList = (IxmenoNetworkListView) findViewById(R.id.list_networks);
        oNetList.setEmptyView((TextView)findViewById(R.id.tv_no_data));
    }

    @Override
    protected String[] getMenuStrings() {
        // One empty entry: the drawer gets no visible text from this screen.
        return new String[] {""};
    }

    @Override
    protected void onDrawerItemSelected(View view, int position)
    {

        // Only positions 0 and 2 are handled, and both only show a toast; other positions do
        // nothing.
        switch (position) {
            case 0:
                openActivityMap();
                break;
            case 2:
                openActivitySettings();
                break;

            default:
                break;
        }
    }

    private void openActivitySettings() {
        Toast.makeText(getApplicationContext(), "Show settings", Toast.LENGTH_LONG).show();
    }

    private void openActivityMap() {

        Toast.makeText(getApplicationContext(), "Show MAP", Toast.LENGTH_LONG).show();
    }





    /**
     * результат ввода пароля в параметры списка
     * @param sNetKey уникальный ключ, идентифицирующий сеть
     * @param sPassword введенный пароль
     * @param bPrivate флаг, передаваемый в список вместе с паролем
     * */
    public void setPassword(String sNetKey, String sPassword,
            boolean bPrivate) {

        // oNetList must already be set; before permission is granted it is null.
        oNetList.onPasswordResult(sNetKey, sPassword, bPrivate);
    }

    public void setMenuResult(Integer tag) {
        // Same precondition as setPassword: oNetList must already be set. A null tag (a menu
        // without actions) means no choice.
        oNetList.onMenuResult(tag == null ? 0 : tag);
    }

    private void showDisclamerAferCancel() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.speedtest_cell_traffic_warning_title))
                .setMessage(getString(R.string.disclamer_external_fine_location))
                .setCancelable(true)
                .setPositiveButton(R.string.tutorial_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       // Confirming the explanation acts like Back, so the screen closes without a
                       // list.
                       onBackPressed();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show(); //показываем пояснение после отказа в разрешении
    }

}
