/*
 * Shows two networking switches, one for showing interests and one for discoverability, and sends
 * each change to a NetworkingViewModel obtained in onCreate. onViewCreated sets each switch from
 * stored state before attaching this fragment as its listener. onCheckedChanged then routes later
 * toggles by view id. A discoverability change shows a blocking loading dialog until the view
 * model's callback dismisses it.
 */
package com.melvovio.app.modules.contactdetail

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProviders
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.profile.api.Discoverability
import com.melvovio.app.modules.networking.view.viewmodel.NetworkingViewModel
import com.melvovio.app.utils.Analytics2
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewUtils2
import com.melvovio.app.utils.Localization.Strings

/**
 * Fragment with the networking settings: discoverability and showing interests.
 */
class NetworkingSettingFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * A new dialog replaces this one on every showLoadingDialog call. The completion callback in
     * updateDiscoverable dismisses whichever dialog the field holds when the callback runs.
     */
    private lateinit var dialog: ProgressDialog
    private lateinit var viewModel: NetworkingViewModel

    private fun showLoadingDialog() {
        dialog = ProgressDialog(context)
        dialog.setMessage(Strings.getString("general_alert_message_loading"))
        // Because the dialog cannot be cancelled, a back press does not close it, and only the
        // completion callback does.
        dialog.setCancelable(false)
        dialog.show()
    }


    /**
     * Unlike a discoverability change, this one shows no dialog and passes no callback.
     */
    private fun updateShowInterest(isShow: Boolean) {
        viewModel.setShowInterest(isShow)
    }

    private fun updateDiscoverable(isDiscoverable: Boolean) {
        showLoadingDialog()
        viewModel.setDiscoverable(isDiscoverable) { dialog.dismiss() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment

        return inflater.inflate(
             R.layout.layout_networking_setting_fragment,
            container,
            false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Analytics2.logScreen(this, Analytics2.buildEvent("19", "list", null))
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Any other id is ignored, because only these two switches register this listener.
        when (buttonView.id) {
            R.id.switchShowInterest -> updateShowInterest(isChecked)
            R.id.switchDiscoverable -> updateDiscoverable(isChecked)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it lasts as long as the fragment and
        // survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(NetworkingViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.let {
            ViewUtils.applyStyle(it as ViewGroup)
            // When interests are disabled, the card is hidden and its switch never gets a
            // listener, so it cannot send updates.
            if (viewModel.isInterestEnabled()) {
                val viewInterestSetting = it.findViewById<CardView>(R.id.viewInterestSetting)
                ViewUtils2.show(viewInterestSetting)
                // The checked state is set before the listener is attached, because the reverse
                // order would call setShowInterest with the stored value during startup.
                it.findViewById<SwitchCompat>(R.id.switchShowInterest).isChecked = viewModel.isShowInterest()
                it.findViewById<SwitchCompat>(R.id.switchShowInterest)
                    .setOnCheckedChangeListener(this)
                it.findViewById<SwitchCompat>(R.id.switchShowInterest).contentDescription =
                    Strings.getString("networking_label_display_interests")
            } else {
                val viewInterestSetting = it.findViewById<CardView>(R.id.viewInterestSetting)
                ViewUtils2.hide(viewInterestSetting)
            }
            // Same order as above, so restoring the stored state does not open the loading dialog
            // or send a discoverability update.
            it.findViewById<SwitchCompat>(R.id.switchDiscoverable).isChecked = Discoverability.isDiscoverable(context)
            it.findViewById<SwitchCompat>(R.id.switchDiscoverable).setOnCheckedChangeListener(this)
        }
    }

}
