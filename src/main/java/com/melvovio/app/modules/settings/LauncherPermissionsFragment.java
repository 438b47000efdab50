/*
 * Checks whether the launchers stored for an event need internet or location services, and for
 * each unmet requirement shows one pager page whose button opens the matching system settings
 * screen. launchSettingsIfNeeded runs the same check from outside and asks Navigator to open a
 * page only when something is off. onResume repeats the check every time the fragment resumes, so
 * returning from a settings screen with everything fixed finishes the activity. The indicator dots
 * are rebuilt in onResume and kept in step with the selected page by onPageSelected.
 */
package com.melvovio.app.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LauncherPermissionsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    public enum PermissionType {
        LocationServices, Internet
    }

    /**
     * Returns true only when there is an active network and it reports connected; with no active
     * network the info is null and the device counts as offline.
     */
    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView across view recreation; a reused view must first
        // be removed from its old parent, because a view with a parent cannot be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_device_settings, container, false);
        } else {
            // reuse the previously inflated view
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The view with id pager holds only the ImageView dots added in onResume, one per page, so
        // child index equals page index; for example with two pages and position 1, dot 0 turns
        // inactive and dot 1 active.
        LinearLayout inidcatorLayout = (LinearLayout) getView().findViewById(R.id.pager);
        int childCount = inidcatorLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageView img = (ImageView) inidcatorLayout.getChildAt(i);
            img.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A requirement is set if any launcher of the event flags it with "1"; a missing column
        // counts as "0". With no launchers nothing is required, the list below stays empty and the
        // activity finishes.
        List<DataRecord> launchers = DatabaseHelper.queryList("launchers", "eventid", getArguments().getString("eventid"), "order_value +0 DESC, id");
        boolean networkRequired = false;
        boolean locationServicesRequired = false;

        for (DataRecord launcher : launchers) {
            if (launcher.getString("internetrequired", "0").equals("1")) {
                networkRequired = true;
            }

            if (launcher.getString("locationservicesrequired", "0").equals("1")) {
                locationServicesRequired = true;
            }
        }

        // List of permissions we need
        List<PermissionType> permissions = new ArrayList<PermissionType>();

        // see if all the pre permissions are met, if not, we've gotta specify which ones need work
        if (networkRequired && !isOnline(getActivity())) {
            // Internet is added before location, which fixes the page order in the pager.
            permissions.add(PermissionType.Internet);
        }

        if (locationServicesRequired && !isLocationEnabled(getActivity())) {
            permissions.add(PermissionType.LocationServices);
        }

        // Finishes the whole activity, not just this fragment, so the settings screen closes as
        // soon as every requirement is met.
        if (permissions.size() == 0) {
            // nothing to do
            getActivity().finish();
            return;
        }

        // setup view pager
        ViewPager viewerPager = (ViewPager) getView().findViewById(R.id.viewerpager);
        ViewGroup indicatorLayout = (ViewGroup) getView().findViewById(R.id.pager);
        // onResume runs on each return to the foreground, so old dots are cleared first; without
        // this the dot count would grow on every resume.
        indicatorLayout.removeAllViews();
        // A single page needs no position indicator.
        if (permissions.size() <= 1) {
            indicatorLayout.setVisibility(View.GONE);
        }

        // Both marker drawables are tinted with the launcher text color before the dots below load
        // them.
        ViewUtils.tintDrawable(getActivity(), R.drawable.viewpager_marker_active, Localization.getColor("launcherTextColor"));
        ViewUtils.tintDrawable(getActivity(), R.drawable.viewpager_marker_inactive, Localization.getColor("launcherTextColor"));

        for (int i = 0; i < permissions.size(); i++) {
            ImageView img = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixel values, not density-independent units.
            params.leftMargin = 4;
            params.rightMargin = 4;
            img.setLayoutParams(params);
            // Only the first dot starts active, matching the new adapter, which opens on page 0.
            img.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
            indicatorLayout.addView(img);
        }

        // A fresh adapter on each resume keeps the pages in line with the currently missing
        // settings.
        PermissionPagerAdapter adapter = new PermissionPagerAdapter(permissions);
        viewerPager.setAdapter(adapter);
        viewerPager.setOnPageChangeListener(this);

    }

    /**
     * On KitKat and later the LOCATION_MODE setting is read; if it cannot be found the mode stays
     * 0, which is LOCATION_MODE_OFF, so location counts as disabled. Older versions count it as
     * enabled when the allowed-providers string is not empty.
     */
    private static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Pre kitkat
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Static entry point that needs no fragment instance; it repeats the launcher query and
     * requirement scan from onResume against the given activity.
     */
    public static void launchSettingsIfNeeded(FragmentActivity activity, String eventId) {
        List<DataRecord> launchers = DatabaseHelper.queryList("launchers", "eventid", eventId, "order_value +0 DESC, id");
        boolean networkRequired = false;
        boolean locationServicesRequired = false;
        for (DataRecord launcher : launchers) {
            if (launcher.getString("internetrequired", "0").equals("1")) {
                networkRequired = true;
            }

            if (launcher.getString("locationservicesrequired", "0").equals("1")) {
                locationServicesRequired = true;
            }
        }

        // see if all the pre permissions are met, if not, we've gotta specify which ones need work
        boolean locationServicesOn = !locationServicesRequired;
        boolean isAnythingOff = networkRequired && !isOnline(activity);

        if (locationServicesRequired) {
            locationServicesOn = isLocationEnabled(activity);
            if (!locationServicesOn) {
                isAnythingOff = true;
            }
        }

        Intent intent = new Intent();
        // The event id goes under the same "eventid" key that onResume reads from its arguments.
        intent.putExtra("eventid", eventId);

        if (isAnythingOff) {
            // Nothing is opened when every requirement is met or when no launcher needs anything.
            Navigator.navigate(activity, intent, Navigator.PAGE, Localization.getString("settings_title_page"));
        }

    }

    /**
     * Item adapter for all the LauncherPermissionsFragment view pages
     */
    private class PermissionPagerAdapter extends PagerAdapter {
        /**
         * Page list in the order built by onResume; its size is the page count.
         */
        private List<PermissionType> permissions;
        private LayoutInflater inflater;

        public PermissionPagerAdapter(List<PermissionType> permissions) {
            this.permissions = permissions;

            this.inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = null;
            PermissionType permission = permissions.get(position);

            // Both enum values are covered, so pageView is set for every page.
            switch (permission) {
                case LocationServices:
                    pageView = inflater.inflate(R.layout.view_permission_location, container, false);
                    break;
                case Internet:
                    pageView = inflater.inflate(R.layout.view_permission_internet, container, false);
                    break;
            }

            // Each permission layout must contain a TextView with id button; it gets the localized
            // button colors.
            TextView btn = (TextView) pageView.findViewById(R.id.button);
            btn.setTextColor(Localization.getColor("textcolorButtons"));
            btn.setBackgroundDrawable(ViewUtils.createBackgroundDrawable(Localization.getColor("buttonBackgroundColor")));

            switch (permission) {
                case LocationServices:
                    btn.setOnClickListener(locationSettingsListener);
                    break;
                case Internet:
                    btn.setOnClickListener(wifiSettingsListener);
                    break;
            }

            container.addView(pageView);

            return pageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches by
            // identity.
            return container == (View) object;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; the pages are rebuilt from the current settings on every
            // resume.
            return null;
        }
    }

    private View.OnClickListener locationSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // This action string opens the system location settings screen.
            Intent locationSettings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivity(locationSettings);
        }

    };

    private View.OnClickListener wifiSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(wifiSettings);
        }
    };
}
