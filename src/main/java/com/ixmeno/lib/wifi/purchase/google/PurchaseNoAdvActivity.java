/*
 * Runs the screen that buys the "public_hotspots_ad_blocker" in-app item. onCreate creates a
 * Checker, wires the pay button and a local broadcast receiver, then calls check(). The Checker's
 * answers arrive as "cchcker-chekr" broadcasts whose "result" tag picks the branch: "erroro"
 * closes the screen, "win" records an earlier purchase, and "proceed" starts the purchase flow
 * through the Checker's helper. The helper takes the flow's activity result and calls
 * mPurchaseFinishedListener, which stores the Checker's payload in private preferences, shows a
 * toast and finishes.
 */
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi_new.R;

import java.util.Map;

/**
 * Класс, отображающий экран покупки
 */
public class PurchaseNoAdvActivity extends GrandActivityActionBar
{
	//чекер
	private Checker mChecker;

	//сообщения от чекера
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent) 
			{
			String sTag = intent.getStringExtra("result");
		    String sMess = intent.getStringExtra("message");

		    if(sTag.equals("erroro")) 
		    {
		    	complain(sMess);
		    } 
		    else if(sTag.equals("win"))
		    {
		    	win();
		    }
			}
		};

    /**
     * Set each time saveDeveloperPayload runs.
     */
    private SharedPreferences oSharedPref;
    
    //промежуточная ссылка на информацию об оплаченном продукте
    private SkuDetails oDetails;
    
	//listener покупки
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        // On failure or payload mismatch, complain() finishes the activity. Only the
        // "public_hotspots_ad_blocker" SKU reaches the result, toast and finish below; any other
        // SKU leaves the wait screen shown.
        @Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
    		Log.d("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) 
            {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            
            // The payload carried by the purchase must equal the one passed to launchPurchaseFlow
            // in onBuyButtonClicked.
            if (!verifyDeveloperPayload(purchase)) 
            {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

    		Log.d("Purchase successful.");

    		if (purchase.getSku().equals("public_hotspots_ad_blocker"))
    		{
    			if(SettingsCommon.bUseGoogleAnalytics && oDetails!=null)
    			{
	    			try
					{
	    				// The price text must parse as a whole number, e.g. "2" gives 2 * 1000000
	    				// = 2000000 for both revenue and item price. Any parse or analytics
	    				// exception is caught here, so the purchase still completes.
	    				long nPrice = Long.valueOf(oDetails.getPrice());
	    				Map<String, String> oData = new HitBuilders.TransactionBuilder()						
	    				.setTransactionId(purchase.getToken())
	    				.setAffiliation("In-App Store")
	    				.setRevenue(nPrice * 1000000L)
	    				.build();
	    				
	    				Map<String, String> oData_Item = new HitBuilders.ItemBuilder()
	    				  .setTransactionId(purchase.getToken())
	    				  .setName(purchase.getSku())
	    				  .setSku(purchase.getSku())
	    				  .setCategory("No ad purchase")
	    				  .setPrice(nPrice * 1000000L)
	    				  .setQuantity(1L)
	    				  .setCurrencyCode("USD")
	    				  .build();

						EventCollector.createGAEventSendPurchase(PurchaseNoAdvActivity.this, oData, oData_Item);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
    			}
	            // Failures already returned above, so this always sets RESULT_OK.
	            setResult((result.isSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED));

	            if(result.isSuccess())
	            {
	            	saveDeveloperPayload();
	            }

	            setWaitScreen(false);

	            Log.d("End purchasing flow.");

	            Toast.makeText(PurchaseNoAdvActivity.this, getString(R.string.purchase_no_adv_ok), Toast.LENGTH_LONG).show();
	            finish();
    		}
        }
    };	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setTitleName(getString(R.string.purchase_no_adv));
		this.setContentView(R.layout.activity_purchase);
		
    	// Replaces the receiver held by the field before onResume registers it. Unlike that one,
    	// it logs every message, and "proceed" starts the purchase flow without waiting for a tap.
    	mMessageReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String sTag = intent.getStringExtra("result");
				String sMess = intent.getStringExtra("message");
				
				Log.d("got message: TAG:"+sTag+" message:'"+sMess+"'");

				if(sTag.equals("erroro"))
				{
					complain(sMess);
				} 
				else if(sTag.equals("win"))
				{
					win();
				} 
				else if(sTag.equals("proceed"))
				{
					onBuyButtonClicked();
				}
			}

		};
		
		//инициализация чекера и диалога покупки
		mChecker = new Checker(this);
		
    	// Set up the activity.
		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v) 
			{
				onBuyButtonClicked();
			}
			});
		
		mChecker.check();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("onActivityResult("+requestCode+","+resultCode+","+data);
		// When the helper does not take the result (returns false), it goes to the base class and
		// the screen closes with the reverse slide animation; otherwise the helper goes on to call
		// mPurchaseFinishedListener.
		if(!mChecker.getmHelper().handleActivityResult(requestCode, resultCode, data)) 
		{
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
			finish();
			overridePendingTransition(R.anim.slide_reverse_in, R.anim.slide_reverse_out);			
		}
		else 
		{
			Log.d("onActivityResult handled by IABUtil.");
		}
	}	
	/**
	 * Инициирует диалог покупки для платной версии
	 */
	public void onBuyButtonClicked()
	{
		Log.d("Buy button clicked.");

        // The main screen stays hidden until the listener, complain() or the catch below restores
        // it.
        setWaitScreen(true);

	    Log.d("Launching purchase flow.");
	    try
	    {
	       // The payload passed here is the value verifyDeveloperPayload later compares against.
	       mChecker.getmHelper().launchPurchaseFlow(this, "public_hotspots_ad_blocker", 10001, 
	    		   mPurchaseFinishedListener, mChecker.getsPayload());
	    } catch (Exception e)
 	    {
	        // Restores the main screen after a launch failure so the pay button can be tapped
	        // again.
	        setWaitScreen(false);
	        e.printStackTrace();
 	    }
	}	
	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p)
    {
        String sPayloadGot = p.getDeveloperPayload();
        // Calling equals on the Checker's value means a purchase with a null payload yields false.
        return mChecker.getsPayload().equals(sPayloadGot);
    }
	
	/**
	 * Отмечает факт покупки в конфигурации приложения
	 */
    private void saveDeveloperPayload()
    {
        // The private file "kstr" keeps the Checker's payload under "valer". commit() writes
        // synchronously, so the value is stored before the following finish().
        oSharedPref = getSharedPreferences("kstr", MODE_PRIVATE);
    	SharedPreferences.Editor sPrefEdt = oSharedPref.edit();
	    sPrefEdt.putString("valer", mChecker.getsPayload());
	    sPrefEdt.commit();
    }	

    void complain(String message)
    {    	
        // Only logs the message; the user sees the screen close without a dialog.
        finish();
	    Log.e("**** PAYMENT Error: " + message);
    }	

    //если выяснено, что покупка уже была осуществлена
	private void win()
	{
        // -1 is the value of Activity.RESULT_OK.
        setResult(-1);

        setWaitScreen(false);
        
        // An earlier purchase is stored the same way as a new one.
        saveDeveloperPayload();

        Log.d("End purchasing flow.");

        Toast.makeText(PurchaseNoAdvActivity.this, getString(R.string.purchase_no_adv_already), Toast.LENGTH_LONG).show();
        finish();
	}

	///Предупреждение
    void alert(String message)
	{
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    Log.d("Showing alert dialog: " + message);
	    bld.create().show();
	}    
	/**
	 * Делает основной экран недоступным на время выполнения некой операции
	 * @param set - если true, то экран затеняется
	 */
	void setWaitScreen(boolean set) 
	{
		// The two views always switch in opposite directions, so exactly one of them is visible.
		findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onPause()
	{
		// Broadcasts sent while the activity is paused are not delivered to this receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onPause();
	}		
	
	@Override
	protected void onResume()
	{
		super.onResume();
	    // The action string must match the one the Checker broadcasts with.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("cchcker-chekr"));
	}
}
