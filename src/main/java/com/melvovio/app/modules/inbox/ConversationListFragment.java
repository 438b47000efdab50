/*
 * Shows the inbox as a RecyclerView list, taking either the event messages or the general messages
 * from MessageStore depending on the eventInbox flag. When the chosen list is empty it shows the
 * no-content view; otherwise it builds a new NotificationAdapter over the messages. The skipReload
 * flag starts true and is cleared either by allowReload or by the first refresh call, which
 * returns without rebuilding. Until it is cleared, onResume does not reload the store. The
 * instance is retained, so the flag, the inbox mode and rootView all survive recreation, and
 * onCreateView hands back the same view.
 */
package com.melvovio.app.modules.inbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment2;
import com.melvovio.app.model.inbox.Message2;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.NoContentView;
import com.melvovio.app.views.SpacingItemDecoration;

import java.util.List;

public class ConversationListFragment extends BaseFragment2 {

    private int scrollOffset = 0;
    /**
     * Cleared either by allowReload or by the first refresh; it gates both refresh and the store
     * reload in onResume.
     */
    private boolean skipReload = true;

    public void allowReload() {
        this.skipReload = false;
    }

    // The first refresh after creation is skipped; later ones rebuild the list.
    public void refresh() {
        if (skipReload) {
            skipReload = false;
            return;
        }

        populateList();
    }

    private boolean eventInbox = false;

    private View getLoadingBar() {
        return rootView.findViewById(R.id.loading_bar);
    }

    @SuppressLint("ValidFragment")
    public ConversationListFragment(boolean eventInbox) {
        super();
        this.eventInbox = eventInbox;
    }

    public ConversationListFragment() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the close item added in onCreateOptionsMenu, so the two ids must stay in step.
        if (item.getItemId() == 1) {
            Navigator.close(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the general inbox reloads the store on resume; the event inbox waits for refresh or
        // a notification to rebuild.
        if (!eventInbox && !skipReload) {
            MessageStore.reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps rootView and the fields across configuration changes, which
        // is what lets onCreateView reuse the old view.
        setRetainInstance(true);

        if (getArguments() != null) {
            // An "iseventinbox" argument overrides the constructor value; when the key is absent,
            // the current value is kept as the default.
            eventInbox = getArguments().getBoolean("iseventinbox", eventInbox);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showLoadingBar();

        // The offset is reset to zero before the list is rebuilt; the listener below then adds
        // each vertical scroll delta to it.
        scrollOffset = 0;
        Activity activity = getActivity();
        if (activity != null && activity.getApplicationContext() != null) {
            populateList();

            // restore scroll
            RecyclerView myList = getRecyclerView();
            myList.scrollTo(0, scrollOffset);

            // store scroll position
            myList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;
                }
            });
        }
    }

    public void handleNotificationIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("conversationid") && !StringUtils.isEmpty(extras.getString("conversationid"))) {
            String conversationId = extras.getString("conversationid", "");
            ((Logger.ErrorLog) null).log("Notification : " + eventInbox + " : Received new message with Id : " + conversationId);
            // The list rebuilds when eventInbox and isNotification differ. For example, the event
            // inbox rebuilds for isNotification false, and the general inbox rebuilds for true. A
            // missing flag reads as false.
            if (((eventInbox && !extras.getBoolean("isNotification")) ||
                    (!eventInbox && extras.getBoolean("isNotification")))) {
                populateList();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem closeItem = menu.add(0, 1, 0,
                Localization.Strings.getString("general_alert_button_close"));

        closeItem.setIcon(R.drawable.ad_close_x);
        closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recyclerview, container, false);
        } else {
            viewRecreated = true;
            // A View can have only one parent, so the reused rootView is detached from its old
            // container; otherwise the framework would throw when it attaches the view again.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public NoContentView getNoContentView() {
        NoContentView view = rootView.findViewById(R.id.no_content);
        // The event inbox keeps the title set in the layout; only the general inbox replaces it
        // with the localized notifications placeholder.
        if (!eventInbox)
            view.setTitle(Localization.Strings.getString("notifications_placeholder_notifications"));
        return view;
    }

    private void populateList() {

        // Called from refresh and from notification handling, which may run before the view exists
        // or after the fragment is detached; in that case nothing is built.
        if (getActivity() == null) {
            return;
        }

        if (getView() == null) {
            return;
        }

        List<Message2> messages;

        if (eventInbox) {
            messages = MessageStore.getEventMessages();
        } else {
            messages = MessageStore.getMessages();
        }

        // When the list is empty, the RecyclerView is left untouched and only the no-content view
        // is shown.
        if (messages.isEmpty()) {
            showNoContent();
        } else {
            hideNoContent();

            RecyclerView myList = getRecyclerView();
            LinearLayoutManager llManager = new LinearLayoutManager(getContext().getApplicationContext());
            myList.setLayoutManager(llManager);
            myList.setItemAnimator(new DefaultItemAnimator());

            // populateList runs on every refresh, so this count check keeps the spacing decoration
            // from being added again each time.
            if (myList.getItemDecorationCount() == 0) {
                SpacingItemDecoration itemDecoration = new SpacingItemDecoration(getContext());
                myList.addItemDecoration(itemDecoration);
            }

            // A new adapter is built on every rebuild rather than updating the old one.
            NotificationAdapter mAdapter = new NotificationAdapter(getActivity());
            mAdapter.setItems(messages);
            myList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

    }

    private void showLoadingBar() {
        View loadingView = getLoadingBar();
        // The layout may have no loading bar, so the fade-in happens only when the view is found.
        if (loadingView != null) {
            ViewUtils.fadeIn(getActivity(), loadingView);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

}
