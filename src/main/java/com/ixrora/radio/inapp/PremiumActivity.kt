/*
 * Shows a premium description and a buy button that starts a purchase through Billing and then
 * toasts the outcome.
 */
package com.ixrora.radio.inapp

import android.os.Bundle
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import billing.Billing
import com.ixrora.radio.R
import unnamed.ToastUtils

class PremiumActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.setText(R.string.premium)
        val buy = Button(this)
        buy.setText(R.string.buy)
        buy.setOnClickListener {
            // The callback's Boolean picks the message: true shows the purchased string, false the
            // not-purchased one.
            Billing.purchase(this) { ToastUtils.show(this, getString(if (it) R.string.purchased else R.string.not_purchased)) }
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(text)
        layout.addView(buy)
        setContentView(layout)
    }
}
