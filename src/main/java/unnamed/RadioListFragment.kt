/*
 * Shows the selected country's stations, or whatever a subclass's loadRadios returns. The adapter
 * is built empty in onCreateView and filled on each resume. It listens to the player until the
 * view is destroyed, and it re-sorts on a local "SortOrder" broadcast while the fragment is
 * resumed.
 */
package unnamed

import android.content.*
import android.os.Bundle
import android.view.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager

open class RadioListFragment : BaseFragment() {
    private lateinit var adapter: RadioAdapter

    private val sortOrderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = adapter.applySortOrder()
    }

    /**
     * Subclasses override this to change the list; by default it returns the selected country's
     * bundled stations.
     */
    open fun loadRadios() = RadioRepository.getInstance(getSafeContext()).countryRadios()

    private fun player() = RadioPlayer.getInstance(getSafeContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Plays from the adapter's current sorted list.
        adapter = RadioAdapter(getSafeContext(), null) { player().playRadioList(adapter.radios, it) }
        player().addAdapterListener(adapter)
        return adapter.createList()
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so changes made on other screens show up.
        adapter.setRadios(loadRadios())
        // Registered only while the fragment is resumed, and paired with the unregister call in
        // onPause.
        LocalBroadcastManager.getInstance(getSafeContext()).registerReceiver(sortOrderReceiver, IntentFilter("SortOrder"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(getSafeContext()).unregisterReceiver(sortOrderReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the addAdapterListener call made in onCreateView.
        player().deregisterListener(adapter)
    }
}
