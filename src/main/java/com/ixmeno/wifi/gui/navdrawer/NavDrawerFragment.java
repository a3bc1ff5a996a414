/*
 * Fills the drawer's list with labels resolved from a fixed table of string ids and forwards taps
 * to the host activity through NavigationDrawerCallbacks. The host is taken as the callback target
 * in onAttach and dropped in onDetach. setUp binds the drawer and the fragment's container;
 * without it, taps still reach the host but the drawer stays open. getItemId maps a reported
 * position back to its string id.
 */
package com.ixmeno.wifi.gui.navdrawer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.wifi_new.R;

/**
 * The list in the left drawer. Its items are string ids; a tap closes the drawer and reports the
 * position to the activity.
 */
public class NavDrawerFragment extends GrandGoogleAnalyticsFragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        void onPremiumClick(boolean click);
    }

    /**
     * The order here sets the positions reported on a tap, so reordering changes what each
     * position means to the host.
     */
    private static final int[] ITEMS = {
            R.string.speedtest_header,
            R.string.button_networks,
            R.string.purchase_no_adv_dialog_title
    };

    private NavigationDrawerCallbacks oCallbacks;
    private DrawerLayout oDrawerLayout;
    private View oFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is only logged; taps then close the drawer but report
        // nothing.
        if (context instanceof NavigationDrawerCallbacks) {
            oCallbacks = (NavigationDrawerCallbacks) context;
        } else {
            Log.e("NavDrawerFragment: the activity does not take drawer callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        oCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView oList = (ListView) inflater.inflate(R.layout.fragment_nav_drawer, container, false);
        String[] aLabels = new String[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) {
            // Labels are resolved each time the view is created, so they follow the current
            // locale.
            aLabels[i] = getString(ITEMS[i]);
        }
        oList.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, aLabels));
        oList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return oList;
    }

    /**
     * Binds the fragment to the drawer it sits in.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must run once the activity's views exist, because the container is looked up there.
        oFragmentContainerView = getActivity().findViewById(fragmentId);
        oDrawerLayout = drawerLayout;
    }

    /**
     * @return the string id of the item at the position, 0 for no item
     */
    public int getItemId(int position) {
        // Example: position 1 gives R.string.button_networks, while -1 or 3 give 0.
        return position >= 0 && position < ITEMS.length ? ITEMS[position] : 0;
    }

    private void selectItem(int position) {
        // Closing the drawer is skipped until setUp has run.
        if (oDrawerLayout != null && oFragmentContainerView != null) {
            oDrawerLayout.closeDrawer(oFragmentContainerView);
        }
        if (oCallbacks != null) {
            oCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
}
