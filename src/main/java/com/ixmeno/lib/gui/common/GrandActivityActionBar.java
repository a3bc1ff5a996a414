/*
 * Base activity that sets up window and action bar chrome for its subclasses. On Lollipop and
 * later, onCreate colors the status bar; when the subclass has set bHasParentActivity, it also
 * shows the home element on the framework or support action bar. Home presses then go to
 * onBackPressed, and other menu items go first to the optional drawer toggle and then to the
 * superclass. It also provides no-op hooks for drawer menus and titles, static helpers that pin or
 * release screen orientation, and a lookup of a content Uri's file path through MediaStore.
 */
package com.ixmeno.lib.gui.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifi_new.R;

public abstract class GrandActivityActionBar extends GrandGoogleAnalyticsActivity
{
	private ListView aMenuList;
	private ActionBarDrawerToggle oDrawerToggle;

	/**
	 * Read in onCreate right after super.onCreate, so a subclass must set it before that point,
	 * for example in a field initializer or before calling super.onCreate. It also decides whether
	 * the home item means back in onOptionsItemSelected.
	 */
	protected boolean bHasParentActivity = false;
	protected boolean bHasDrawerMenu = false;
	protected boolean bHasCoins = false;

	protected View oSelectedView = null;
	protected int nSelectedPosition = -1;

	protected DrawerLayout oDrawerLayout;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// setStatusBarColor only takes effect when the window draws system bar backgrounds and the
		// status bar is not translucent, so both flags are adjusted before the color is applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.color_statusbar));
		}

		if (bHasParentActivity)
		{
			// From Honeycomb on, the framework ActionBar is tried first and the support action bar
			// is used only when it is null; older versions have only the support one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				ActionBar oActionBar = getActionBar();
				if (oActionBar != null)
				{
					oActionBar.setDisplayShowHomeEnabled(true);
				}
				else
				{
					android.support.v7.app.ActionBar oSupportActionBar = getSupportActionBar();
					if(oSupportActionBar != null) { oSupportActionBar.setDisplayShowHomeEnabled(true); }
				}
			}
			else
			{
				android.support.v7.app.ActionBar oActionBar = getSupportActionBar();
				if(oActionBar != null) { oActionBar.setDisplayShowHomeEnabled(true); }
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The toggle is optional; when it is null, configuration changes only reach the
		// superclass.
		if (oDrawerToggle != null)
			oDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRes = true;

		// The home item acts as back instead of up navigation, and bRes stays true to mark it as
		// consumed.
		if (bHasParentActivity && item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		else if (oDrawerToggle == null || !oDrawerToggle.onOptionsItemSelected(item))
		{
			Log.d("ActionBar item selected "+item.getTitle());
			bRes = super.onOptionsItemSelected(item);
		}

		return bRes;
	}

	/**
	 * Default hook for drawer menu labels; null means this class supplies none.
	 */
	protected String[] getMenuStrings()
	{
		return null;
	}

	/**
	 * No-op hook, called with the tapped row and its position when a subclass wires up a drawer
	 * list.
	 */
	protected void onDrawerItemSelected(View view, int position) 
	{
	}

	/**
	 * The isTablet boolean resource decides the fixed orientation: landscape on tablets, portrait
	 * otherwise.
	 */
	public static void lockScreenOrientation(Activity oActivity) 
	{
	    if(oActivity.getResources().getBoolean(R.bool.isTablet))
	    	oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    else
	    	oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static void unlockScreenOrientation(Activity oActivity) 
	{
		// SCREEN_ORIENTATION_UNSPECIFIED hands orientation back to the system after
		// lockScreenOrientation.
		oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public class DoNothingAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

	}

	public void setTitleName(String sTitle)
	{
	}

	/**
	 * Runs the query on the calling thread; loadInBackground is called directly. Returns the DATA
	 * column of the first row, or null when the provider has no such column or no row.
	 */
	public final String getPath(Uri uri)
	{
		String[] projection =
		{ MediaStore.Images.Media.DATA };

		String sRes = null;
		// On Honeycomb and later, a CursorLoader builds the query; older versions fall back to the
		// activity's managedQuery.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			CursorLoader oLoader = new CursorLoader(getBaseContext(), uri, projection, null, null, null);
			Cursor cursor = oLoader.loadInBackground();
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// getColumnIndex gives -1 when the provider has no DATA column; then sRes stays null,
			// but the cursor is still closed.
			if(column_index != -1)
			{
				if (cursor.moveToFirst())
					sRes = cursor.getString(column_index);
			}
			cursor.close();
		}
		else
		{
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if(column_index != -1)
			{
				if (cursor.moveToFirst())
					sRes = cursor.getString(column_index);
			}
			cursor.close();
		}
		return sRes;
	}

}
