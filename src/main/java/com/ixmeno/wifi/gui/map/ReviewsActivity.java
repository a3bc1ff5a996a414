/*
 * Hosts a reviews fragment for one point and supplies the executor that its fragments submit
 * background work to. onCreate takes the point as a JSON string from the intent extra, falls back
 * to the same key in the saved state, and adds the fragment only once. The executor is a
 * two-thread scheduled pool, created in onStart and shut down in onStop.
 */
package com.ixmeno.wifi.gui.map;

import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.wifi_new.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends GrandActivityActionBar implements IExecutorActivity{

	private Point oCurrentPoint;
	public static final String TAG_CURRENT_POINT = "current_point";
	private ScheduledExecutorService oExecutor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reviews);

		try {
			if (getIntent() != null) {
				String point = getIntent().getStringExtra(TAG_CURRENT_POINT);
				if (point != null && !TextUtils.isEmpty(point)) {
					oCurrentPoint = new Point(new JSONObject(point));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Saved state is read only when the intent gave no usable point; a malformed string in
		// either place is printed and leaves the point null.
		try {
			if (oCurrentPoint == null && savedInstanceState != null) {
				String point = savedInstanceState.getString(TAG_CURRENT_POINT);
				if (point != null && !TextUtils.isEmpty(point)) {
					oCurrentPoint = new Point(new JSONObject(point));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without a point no reviews fragment is added and the screen stays empty. A fragment
		// restored from saved state is kept, not added twice.
		if (oCurrentPoint != null && getSupportFragmentManager().findFragmentById(R.id.fragment_reviews) == null) {
			ReviewsFragment reviewsFragment = ReviewsFragment.newInstance(oCurrentPoint);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_reviews, reviewsFragment).commit();
		}


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (oCurrentPoint != null) {
			// Stored under the same key the intent uses, so onCreate parses it with JSONObject on
			// the same path.
			outState.putString(TAG_CURRENT_POINT, oCurrentPoint.toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		// A new pool replaces one shut down by onStop, and it is made before super.onStart runs.
		if (oExecutor == null || oExecutor.isShutdown()) oExecutor = Executors.newScheduledThreadPool(2);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// shutdown lets queued tasks finish but refuses new ones.
		oExecutor.shutdown();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_reverse_in, R.anim.slide_reverse_out);
	}

	@Override
	public ExecutorService getExecutor() {
		return oExecutor;
	}

	@Override
	public boolean execute(Runnable oRunnable) {
		// Only a terminated pool is replaced; between onStop and termination, submit throws
		// RejectedExecutionException, which is printed, and the task is dropped while true is
		// still returned.
		if (oExecutor.isTerminated()) oExecutor = Executors.newScheduledThreadPool(2);
		try {
			oExecutor.submit(oRunnable);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		return true;
	}
}
