/*
 * Builds and launches a debug screen that stands in for a real ad: a header and one button per ad
 * lifecycle callback. Each callback button forwards to the DebugAdOps it is given and confirms
 * with a toast. The interstitial and rewarded debug instances share this screen, each passing an
 * adapter that routes the buttons to its own callbacks. Callbacks fire only when a tester taps a
 * button, so any order or repetition is possible.
 */
package com.velsavan.ad.model.bo.debug

import android.widget.Toast
import com.velsavan.ad.AdManager
import com.velsavan.ad.model.bo.AdInstance
import com.velsavan.ad.partner.debug.DebugPartnerInstance
import com.velsavan.core.ui.UIHelper
import com.velsavan.core.ui.ZenCommonListActivity
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.core.ui.listview.SectionItem

class DebugInstanceCommon(instance: AdInstance, partnerInstance: DebugPartnerInstance) {
    val instance: AdInstance
    val partnerInstance: DebugPartnerInstance
    /**
     * Always returns true once the launch is requested, using the activity AdManager currently
     * holds. The header reads "Debug Ad " plus the title, for example "Debug Ad Debug
     * Interstitial".
     */
    fun showImpl(title: String, debugAdOps: DebugAdOps): Boolean {
        val debugViewItems = ArrayList<Any?>()
        debugViewItems.add(SectionItem("Debug Ad $title"))
        debugViewItems.add(ButtonItem("Trigger AdOpened") { view ->
            debugAdOps.triggerDebugAdOpened()
            Toast.makeText(view.context, "AdOpened Callback triggered!", Toast.LENGTH_SHORT).show()
        })
        debugViewItems.add(ButtonItem("Trigger AdOpenFailed") { view ->
            debugAdOps.triggerDebugAdOpenFailed()
            Toast.makeText(view.context, "AdOpenFailed Callback triggered!", Toast.LENGTH_SHORT)
                .show()
        })
        debugViewItems.add(ButtonItem("Trigger AdRewarded") { view ->
            debugAdOps.triggerDebugAdRewarded()
            Toast.makeText(view.context, "AdRewarded Callback triggered!", Toast.LENGTH_SHORT).show()
        })
        debugViewItems.add(ButtonItem("Trigger AdRevenuePaid") { view ->
            debugAdOps.triggerDebugAdRevenuePaid(0.1)
            Toast.makeText(view.context, "AdRevenuePaid Callback triggered!", Toast.LENGTH_SHORT)
                .show()
        })
        debugViewItems.add(ButtonItem("Trigger AdClosed") { view ->
            debugAdOps.triggerDebugAdClosed()
            Toast.makeText(view.context, "AdClosed Callback triggered!", Toast.LENGTH_SHORT).show()
        })
        // Only finishes the activity hosting the view, if one is found. It fires no callback, so
        // AdClosed must be triggered with its own button.
        debugViewItems.add(ButtonItem("Close Ad") { view ->
            val activity = UIHelper.getActivityByView(view)
            activity?.finish()
        })
        ZenCommonListActivity.startCommonListActivity(
            debugViewItems,
            title,
            AdManager.getInstance().activity
        )
        return true
    }

    init {
        this.instance = instance
        this.partnerInstance = partnerInstance
    }
}
