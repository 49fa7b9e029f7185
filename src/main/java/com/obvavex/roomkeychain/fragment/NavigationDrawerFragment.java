/*
 * Fragment that shows a navigation list inside a DrawerLayout and reports taps to the host
 * activity through NavigationDrawerCallbacks. The selected position survives recreation through
 * the saved-state bundle. A flag in the default shared preferences makes the drawer open by itself
 * until the user has closed it once. The host must implement the callbacks and call setUp with the
 * drawer container's id and layout. onCreate selects the saved position before any view exists,
 * onCreateView builds the list, and setUp wires the toggle.
 */
package com.obvavex.roomkeychain.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapter.NavigationAdapter;
import app.resources2.LayoutIds;
import app.resources2.ListLayoutIds;

public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainer;
    /**
     * Position 0 is selected on a fresh start; onCreate replaces it with the saved value after
     * recreation.
     */
    private int currentPosition = 0;
    private boolean userLearnedDrawer;
    /**
     * True only when onCreate received a saved state. It stops setUp from opening the drawer
     * automatically after recreation.
     */
    private boolean restoredFromState;

    public interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(int position);
    }

    /**
     * Called from onCreate before onCreateView and setUp have run, so the list and drawer may
     * still be null. At that point only the position and the callback take effect.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainer);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance, so a tap on the drawer indicator opens or closes the
        // drawer and is consumed here.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires setUp to have run, because drawerLayout and fragmentContainer are set there.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(fragmentContainer);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied a drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back, so the selection survives recreation.
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The container is looked up in the activity's view tree, so the id must belong to a view
        // the activity has already inflated.
        fragmentContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, 0, 0) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity
                // returns null.
                if (!isAdded()) {
                    return;
                }

                if (!userLearnedDrawer) {
                    //Set to true so next time don't show the drawer automatically
                    userLearnedDrawer = true;
                    SharedPreferences defaultSharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Written with apply, so the disk write is asynchronous. onCreate reads this
                    // flag on the next creation.
                    defaultSharedPreferences.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        //first run
        if (!userLearnedDrawer && !restoredFromState) {
            // Opens only on a first run: the user has never closed the drawer and there is no
            // saved state, so a rotation does not reopen it.
            this.drawerLayout.openDrawer(fragmentContainer);
        }
        // Posted so the indicator syncs after the drawer layout has restored its open or closed
        // state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's onOptionsItemSelected would receive no menu taps for the
        // toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast failure is rethrown with a message that names the required interface.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferred setting saved: the user has already 'learned' the drawer so the drawer won't be displayed automatically
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = defaultSharedPreferences.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means recreation, so the saved position is restored and the automatic
        // opening is suppressed.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredFromState = true;
        }
        selectItem(currentPosition);
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout's root must be a ListView, and it is returned as the fragment's
        // whole view.
        drawerList = (ListView) inflater.inflate(LayoutIds.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        String[] strings = getResources().getStringArray(ListLayoutIds.navigation_list);
        drawerList.setAdapter(new NavigationAdapter(getActivity(), strings));
        // Checks the position restored in onCreate, since selectItem ran there before this list
        // existed.
        drawerList.setItemChecked(currentPosition, true);
        return drawerList;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late item selection no longer reaches the detached activity.
        callbacks = null;
    }
}
