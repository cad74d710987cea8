/*
 * Common fragment base: on resume it reports itself to MainActivity as the current fragment, and
 * it exposes a context that throws when the fragment is detached.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import com.ixrora.radio.main.MainActivity

open class BaseFragment : Fragment() {
    fun getMainActivity(): MainActivity? = activity as? MainActivity

    fun getSafeContext(): Context = requireContext()

    override fun onResume() {
        super.onResume()
        getMainActivity()?.setCurrentFragment(this)
        // Rebuilds the options menu for the fragment just shown.
        activity?.invalidateOptionsMenu()
    }
}
