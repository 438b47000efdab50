/*
 * Shows an event splash screen while a background task asks the server whether the user may access
 * the event, then sends the user to activation, login, password recovery or the event itself.
 * onActivityCreated picks a splash image by device type and orientation and starts EventLoadTask
 * with the "eventid" argument. The task stores the access status in a field during doInBackground,
 * and onPostExecute branches on that status on the main thread. An optional forward intent from
 * the arguments is held in a field until the event launches, and is then opened once. Login
 * screens are started with request code 0, so their result finishes the host activity.
 */
package com.melvovio.app.modules.eventload;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventAccessClient;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventValidator;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.appearance.SplashImages;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.AppPrefs.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment {
    /**
     * Taken from the "forwardIntent" argument. Whether it is null is passed to
     * EventLauncher.launch, and it is opened once after launching and then set to null.
     */
    private Intent forwardIntent;

    /**
     * Opens login in password-recovery mode for the event. Request code 0 makes onActivityResult
     * finish the host activity when login returns.
     */
    private void openPasswordRecovery(String eventid) {
        Intent i = Login.newIntent(getActivity());
        i.putExtra("homebutton", false);
        i.putExtra("eventid", eventid);
        i.putExtra("passwordRecovery", true);
        startActivityForResult(i, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView sets viewRestored when it reuses an existing rootView, so a re-attached
        // fragment neither reloads the splash nor starts a second EventLoadTask.
        if (viewRestored)
            return;

        Activity act = getActivity();
        // Read before the activity null check. The same id drives the phone splash lookup and the
        // load task.
        String eid = getArguments().getString("eventid");

        if (act != null) {
            WindowManager wm = act.getWindowManager();
            if (wm != null) {
                View toolbar = act.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
                Display dp = wm.getDefaultDisplay();
                if (dp != null) {
                    // Tablets choose a landscape or portrait splash URL from the current
                    // orientation, while phones use an event-specific URL. Display height and
                    // width are passed to the loader as the target size.
                    if (NetworkUtils.isTablet(getContext())) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ImageLoader.load(SplashImages.getImageUrl("splashscreenipadlandscape"), dp.getHeight(), dp.getWidth(), new ImageLoader.ImageCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    setSplashBitmap(bitmap, R.drawable.splash_tablet_landscape);
                                }
                            });
                        } else {
                            ImageLoader.load(SplashImages.getImageUrl("splashscreenipadportrait"), dp.getHeight(), dp.getWidth(), new ImageLoader.ImageCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    setSplashBitmap(bitmap, R.drawable.splash_tablet_portrait);
                                }
                            });
                        }
                    } else {
                        final String iphoneSplash = SplashImages.getImageUrl("splashscreeniPhone5", Logger.appId, eid);
                        // With no phone splash URL, the bundled drawable is shown at once and no
                        // download starts.
                        if (StringUtils.isEmpty(iphoneSplash)) {
                            ((ImageView) rootView.findViewById(R.id.splash)).setImageResource(R.drawable.splash);
                        } else {
                            ImageLoader.load(iphoneSplash, dp.getHeight(), dp.getWidth(), new ImageLoader.ImageCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    setSplashBitmap(bitmap, R.drawable.splash);
                                }
                            });
                        }
                    }
                }
            }

            // The task starts only when the activity exists. If the window manager or display is
            // null, the splash is skipped but the load still runs.
            forwardIntent = getArguments().getParcelable("forwardIntent");
            new EventLoadTask(eid).execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ImageView) getView().findViewById(R.id.splash)).setImageResource(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView across view re-creation. When it is reused, it is
        // first removed from its old parent, because Android does not let a view sit under a
        // second parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_load_event, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewRestored = true;
        }
        return rootView;
    }

    /**
     * Called from image loader callbacks. getView() may be null if the view was destroyed before
     * the image arrived, and then nothing is set. A null bitmap falls back to the given drawable,
     * so a failed tablet landscape download shows splash_tablet_landscape.
     */
    private void setSplashBitmap(Bitmap bitmap, int fallbackResId) {
        final View v = getView();
        if (v != null) {
            ImageView splashView = (ImageView) v.findViewById(R.id.splash);
            if (splashView != null) {
                if (bitmap != null) {
                    splashView.setImageBitmap(bitmap);
                } else {
                    splashView.setImageResource(fallbackResId);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(resultCode, data);
        Activity act = getActivity();
        if (act != null) {
            // Both login paths here use request code 0, so returning from either of them closes
            // the hosting activity after the result is handled.
            if (requestCode == 0) {
                act.finish();
            }
        }
    }

    /**
     * Unlike the login paths, the activation screen is not started for a result; the host activity
     * is finished right away.
     */
    private void openActivation(String eventId, boolean passwordRecovery) {
        if (getActivity() == null) {
            return;
        }
        final Intent i = ActivateAccountActivity.newIntent(getActivity(), eventId,
                false, passwordRecovery, false);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Runs the access check off the main thread. accessStatus is written in doInBackground and
     * read in onPostExecute, which is how the outcome reaches the main thread. The Boolean result
     * is true on every return path and is not read.
     */
    public class EventLoadTask extends AsyncTask<Void, Void, Boolean> {
        String eid;
        EventAccessClient.AccessStatus accessStatus;

        public EventLoadTask(String eventid) {
            this.eid = eventid;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final Activity activity = getActivity();
            final long startTime = System.currentTimeMillis();
            final String timestamp = DateFormatter.getCurrentTimestamp();
            String lang = DeviceUtils.getLanguage(activity, eid);
            // Chinese locale codes are rewritten for the server: "zh_CN" becomes "zh-Hans" and
            // "zh_TW" becomes "zh-Hant". Other values pass through unchanged.
            if (lang.equals("zh_CN"))
                lang = "zh-Hans";
            else if (lang.equals("zh_TW"))
                lang = "zh-Hant";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appid", Logger.appId));
            params.add(new BasicNameValuePair("eventid", eid));
            params.add(new BasicNameValuePair("lang", lang));
            params.add(new BasicNameValuePair("currenttimestamp", timestamp));
            params.add(new BasicNameValuePair("os", "Android"));
            // Sends the timestamp stored in the local events row for this id, alongside the
            // current timestamp.
            params.add(new BasicNameValuePair("timestamp", Database.getRow("events", "id", eid).get("timestamp")));

            // Bundle id and device id are added only while the fragment is attached to an
            // activity.
            if (activity != null) {
                params.add(new BasicNameValuePair("bundleid", activity.getPackageName()));
                params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(activity)));
            }
            params.addAll(UserSession.getLoginParams(getContext(), Logger.appId, eid));
            params.add(new BasicNameValuePair("os", "Android"));
            EventAccessClient eventAccessClient = new EventAccessClient(activity);
            // Builds the getEvent URL from the parameters. checkAccess receives it with the event
            // id, and its status is kept in accessStatus for onPostExecute.
            String url = ApiClient.buildUrl("getEvent", params, true);
            accessStatus = eventAccessClient.checkAccess(url, eid);

            Strings.reset(Logger.appId, eid);
            // For NoAccess and Suspended, the strings stay reset, images are not preloaded and the
            // minimum splash delay is skipped, so login appears without waiting.
            if(accessStatus == EventAccessClient.AccessStatus.NoAccess || accessStatus == EventAccessClient.AccessStatus.Suspended) return true;

            Strings.load(Logger.appId, eid);
            ImageLoader.preloadEventImages(eid);
            // keep the splash visible for at least 3 seconds
            long offset = System.currentTimeMillis() - startTime;
            // The delay subtracts the time the request and preload already took. If they took 1200
            // ms, the thread sleeps 1800 ms; if they took 3400 ms, it returns without sleeping.
            if(offset > 3000L) {
                return true;
            }
            try {
                Thread.sleep(3000L - offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Loads the event and records its id, then takes one of three exits. An external event is
         * opened elsewhere and the activity finished. An event with launcher rows in the local
         * database is launched here. Otherwise the activity is finished.
         */
        private void continueToEvent(String eid) {
            Event.getInstance().load(getContext(), eid);
            DeviceUtils.getLanguage(getActivity(), eid);
            TCApplication.setEventId(getActivity(), eid);
            Activity activity = getActivity();
            // fails fast when the activity is gone
            if (EventValidator.isExternal(eid)) activity.getClass();
            if (EventValidator.openExternal(getActivity(), eid)) {
                if (activity != null) activity.finish();
            } else if (Database.count("launchers", "eventid", eid) > 0) {
                // The third argument is true only when no forward intent is pending. After
                // launching, the splash drawable is cleared and the pending intent is opened with
                // its "clazz" and "title" extras.
                EventLauncher.launch(LoadEventFragment.this, eid, forwardIntent == null);
                ((ImageView) getView().findViewById(R.id.splash)).setImageDrawable(null);
                if (forwardIntent != null) {
                    Navigator.open(getActivity(), forwardIntent, forwardIntent.getStringExtra("clazz"), forwardIntent.getStringExtra("title"));
                    forwardIntent = null;
                }
            } else {
                if (activity != null) activity.finish();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment was detached while the task ran, no navigation happens. A status
            // that matches none of the branches also leaves the splash on screen.
            Activity activity = getActivity();
            final String eid = this.eid;
            if (activity == null) return;
            if (accessStatus == EventAccessClient.AccessStatus.ACTIVATION_WITH_PASSWORD_RECOVERY) openActivation(eid, true);
            else if(accessStatus == EventAccessClient.AccessStatus.ACTIVATION) openActivation(eid, false);
            else if(accessStatus == EventAccessClient.AccessStatus.PASSWORD_RECOVERY) openPasswordRecovery(eid);
            else if(accessStatus == EventAccessClient.AccessStatus.Continue) continueToEvent(eid);
            else if(accessStatus == EventAccessClient.AccessStatus.LoginText) openLogin();
            else if(accessStatus == EventAccessClient.AccessStatus.NoAccess || accessStatus == EventAccessClient.AccessStatus.Suspended) openLoginClearingData();
        }

        /**
         * Plain login for this event with the home button off. Its result finishes the host
         * activity through request code 0.
         */
        private void openLogin() {
            Intent i = Login.newIntent(getActivity());
            i.putExtra("homebutton", false);
            i.putExtra("eventid", eid);
            startActivityForResult(i, 0);
        }

        /**
         * Used for NoAccess and Suspended. Opens login for this event with the home button on and
         * the "deleteAllEventData" flag set.
         */
        private void openLoginClearingData() {
            Intent i = Login.newIntent(getActivity());
            i.putExtra("homebutton", true);
            i.putExtra("deleteAllEventData", true);
            i.putExtra("eventid", eid);
            startActivityForResult(i, 0);
        }
    }
}
