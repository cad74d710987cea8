/*
 * Shared activity base that keeps a preferences handle and a self reference, both filled in
 * onCreate, and wraps fragment replacement, back-stack clearing, toasts and edge-to-edge layout
 * for subclasses.
 */
package com.ixrora.radio.main

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ixrora.radio.R
import unnamed.RadioPreferences
import unnamed.ToastUtils

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Set in onCreate; reading this or baseActivity before super.onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var radioPreferences: RadioPreferences
    lateinit var baseActivity: BaseActivity

    fun clearBackStack() {
        // Pops once for each entry counted at call time, so with three entries three pop requests
        // are queued.
        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Replaces the fragment in the given view; either adds the transaction to the back stack or clears the back stack
     */
    fun replaceFragment(newFragment: Fragment, viewId: Int, addToBackStack: Boolean) {
        val fTransaction = supportFragmentManager.beginTransaction()
        fTransaction.replace(viewId, newFragment)
        // Without the back stack, existing entries are cleared before the commit so the new
        // fragment becomes the root of the stack.
        if (addToBackStack)
            fTransaction.addToBackStack(null)
        else
            clearBackStack()
        fTransaction.commit()
    }

    fun showToast(text: String) {
        ToastUtils.show(this, text)
    }

    fun showMiniPlayer() {
        replaceFragment(MiniPlayerFragment(), R.id.layout_mini_player, false)
    }

    // Lets the layout extend behind the status bar (Lollipop and newer)
    fun enableFullscreenLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity = this
        radioPreferences = RadioPreferences.getInstance(this)
    }
}
