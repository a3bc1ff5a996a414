/*
 * Lists the reviews stored for one point. The point travels as a JSON string in the fragment
 * arguments and is parsed back in onCreate. The review archive is then queried on the host's
 * executor, and the result is shown on the UI thread. Each row shows the review text above its
 * author and date. A point that fails to parse shows the empty message without any lookup.
 */
package com.ixmeno.wifi.gui.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifi_new.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reviews of one point, read from the reviews archive on the activity's executor.
 */
public class ReviewsFragment extends GrandGoogleAnalyticsFragment {

    private static final String ARG_POINT = "point";

    private Point oPoint;
    private ListView oList;
    private TextView oTvEmpty;

    public static ReviewsFragment newInstance(Point oPoint) {
        ReviewsFragment oFragment = new ReviewsFragment();
        Bundle oArgs = new Bundle();
        // onCreate parses this string back as a JSONObject, so the point's toString must give its
        // JSON form.
        oArgs.putString(ARG_POINT, oPoint.toString());
        oFragment.setArguments(oArgs);
        return oFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On a parse failure oPoint stays null; onCreateView then leaves the name blank and
            // onViewCreated shows an empty list.
            oPoint = new Point(new JSONObject(getArguments().getString(ARG_POINT)));
        } catch (JSONException e) {
            Log.e("reviews: bad point " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View oRootView = inflater.inflate(R.layout.fragment_reviews, container, false);
        oList = (ListView) oRootView.findViewById(R.id.lv_reviews);
        oTvEmpty = (TextView) oRootView.findViewById(R.id.tv_reviews_empty);
        if (oPoint != null) {
            ((TextView) oRootView.findViewById(R.id.tv_reviews_point)).setText(oPoint.getName());
        }
        return oRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (oPoint == null) {
            showReviews(new ArrayList<Review>());
            return;
        }
        // The context and key are taken on the main thread before the job is queued, so the
        // archive query reads no fragment fields. The host must implement IExecutorActivity.
        final Context oAppContext = getActivity().getApplicationContext();
        final String sKey = oPoint.getKey();
        ((IExecutorActivity) getActivity()).execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Review> aReviews = DbReviewArchiveCache.getInstance(oAppContext).getReviews(sKey);
                Log.d("reviews for " + sKey + ": " + aReviews.size());
                // The fragment may be detached while the query runs; the result is then dropped.
                Activity oActivity = getActivity();
                if (oActivity == null) return;
                oActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isAdded is checked again because the fragment can be removed between the
                        // post and the run.
                        if (isAdded()) showReviews(aReviews);
                    }
                });
            }
        });
    }

    private void showReviews(List<Review> aReviews) {
        // Exactly one of the empty message and the list is visible at a time.
        oTvEmpty.setVisibility(aReviews.isEmpty() ? View.VISIBLE : View.GONE);
        oList.setVisibility(aReviews.isEmpty() ? View.GONE : View.VISIBLE);
        // Builds a new adapter on each call. The two-line row takes the review text in text1, and
        // "author, date" in text2 using the device's date format.
        oList.setAdapter(new ArrayAdapter<Review>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, aReviews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View oView = super.getView(position, convertView, parent);
                Review oReview = getItem(position);
                ((TextView) oView.findViewById(android.R.id.text1)).setText(oReview.sText);
                ((TextView) oView.findViewById(android.R.id.text2)).setText(oReview.sAuthor + ", "
                        + DateFormat.getDateFormat(getContext()).format(new Date(oReview.nTime)));
                return oView;
            }
        });
    }
}
