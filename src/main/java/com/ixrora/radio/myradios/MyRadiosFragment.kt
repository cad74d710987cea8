/*
 * Shows the radios stored in RadioRepository in a RecyclerView and opens AddRadioActivity to add
 * one through the button or edit one by tapping its row, which passes it as the "com.myradio.args"
 * extra. The list is reloaded from the repository in onViewCreated and in every onResume, so
 * changes saved in AddRadioActivity appear on return. While resumed, a local "SortOrder" broadcast
 * makes the adapter reapply its sort order, and the adapter receives RadioPlayer events from
 * onViewCreated until onDestroyView.
 */
package com.ixrora.radio.myradios

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrora.radio.R
import com.ixrora.radio.models.Radio
import kotlinx.android.synthetic.main.myradios.*
import unnamed.BaseFragment
import unnamed.RadioAdapter
import unnamed.RadioRepository
import unnamed.RadioPlayer
import unnamed.ViewUtils

class MyRadiosFragment : BaseFragment() {
    private var radios: List<Radio>? = null
    private var radioRepository: RadioRepository? = null
    private var adapter: RadioAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! means getMainActivity() must be non-null by onCreate, and refreshRadioList later
        // relies on this repository being set.
        radioRepository = RadioRepository.getInstance(getMainActivity()!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.myradios, container, false)
        return rootView
    }

    /**
     * Unregistering here balances the registration in onResume, so sort broadcasts are handled
     * only while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(getSafeContext()).unregisterReceiver(sortOrderReceiver)
    }

    override fun onResume() {
        super.onResume()
        setAppTitle()
        val mainActivity = getMainActivity()
        mainActivity?.setCurrentFragment(this)
        refreshRadioList()
        LocalBroadcastManager.getInstance(getSafeContext()).registerReceiver(sortOrderReceiver, IntentFilter("SortOrder"))
    }

    val sortOrderReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter?.applySortOrder()
        }
    }

    private fun setAppTitle() {
        getMainActivity()?.setActionBarTitle(getString(R.string.app_name), false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        addRadioFABtn.setOnClickListener { startActivity(Intent(getSafeContext(), AddRadioActivity::class.java)) }
        radios = radioRepository?.allRadios
        val mLayoutManager = LinearLayoutManager(getSafeContext())
        radioRView.layoutManager = mLayoutManager
        adapter = RadioAdapter(getSafeContext(), radios, onRadioSelected)
        radioRView.adapter = adapter
        // Repeats the load above but also shows or hides the empty-list message.
        refreshRadioList()
        val radioPlayer: RadioPlayer = RadioPlayer.getInstance(getSafeContext())
        // The adapter is registered for playback events here and removed in onDestroyView.
        radioPlayer.addAdapterListener(adapter!!)
    }

    fun refreshRadioList() {
        radios = radioRepository?.allRadios
        adapter?.setRadios(radios!!)
        // An empty list shows noRadioAddedTView; one or more radios hide it.
        if (radios!!.size == 0) {
            ViewUtils.show(noRadioAddedTView)
        } else {
            ViewUtils.hide(noRadioAddedTView)
        }
    }

    /**
     * Passing the tapped radio makes AddRadioActivity edit it, since its non-zero id turns the
     * save into an update.
     */
    val onRadioSelected: (Radio) -> Unit = { selectedRadio ->
        val intent: Intent = Intent(getMainActivity(), AddRadioActivity::class.java)
        intent.putExtra("com.myradio.args", selectedRadio)
        startActivity(intent)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the adapter added in onViewCreated; adapter!! assumes onViewCreated ran first.
        RadioPlayer.getInstance(getSafeContext()).deregisterListener(adapter!!)
    }
}
