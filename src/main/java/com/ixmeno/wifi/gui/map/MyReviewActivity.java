/*
 * Lets the user write a review of one network and hands it to ReviewManager. onCreate takes the
 * network's key and name from the intent, either from a point's JSON or from separate ssid and
 * bssid extras. Without a key the activity finishes at once. The save button checks the text and
 * closes the screen only after the review is stored.
 */
package com.ixmeno.wifi.gui.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.ReviewManager;
import com.ixmeno.wifi_new.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My review of a network: started with "current_point" (Point JSON) or with "ssid" and "bssid".
 * The review is kept by ReviewManager until the service sends it.
 */
public class MyReviewActivity extends GrandActivityActionBar {

    private String sKey;
    private String sName;
    private EditText oEtReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_review);

        String sPoint = getIntent().getStringExtra(ReviewsActivity.TAG_CURRENT_POINT);
        if (!TextUtils.isEmpty(sPoint)) {
            try {
                Point oPoint = new Point(new JSONObject(sPoint));
                sKey = oPoint.getKey();
                sName = oPoint.getName();
            } catch (JSONException e) {
                Log.e("my review: bad point " + e.getMessage());
            }
        } else if (getIntent().hasExtra("ssid") && getIntent().hasExtra("bssid")) {
            // the same key as Network.getKey()
            sName = getIntent().getStringExtra("ssid");
            // Example: ssid "Cafe" with bssid "aa:bb" gives the key "Cafe:aa:bb".
            sKey = sName + ":" + getIntent().getStringExtra("bssid");
        }
        // A point that fails to parse also leaves the key null, so both kinds of bad input end
        // here.
        if (sKey == null) {
            Log.e("my review: no network given");
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_my_review_name)).setText(sName);
        oEtReview = (EditText) findViewById(R.id.et_my_review);
        findViewById(R.id.btn_my_review_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String sText = oEtReview.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty and nothing is
        // saved.
        if (sText.isEmpty()) {
            Toast.makeText(this, R.string.my_review_no_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // The author is passed as null and the time is now. When saveMyReview returns false, the
        // screen stays open with the text still in place.
        if (new ReviewManager(this).saveMyReview(new Review(sKey, sName, null, sText, Dates.getTimeNow()))) {
            Toast.makeText(this, R.string.my_review_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
