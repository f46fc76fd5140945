/*
 * Receives the RouteDetail_Alarm broadcast and, when it carries a positive route id and customer
 * id, hands both to CRMJobService as RouteDetail_Notification_Data work.
 */
package pl.zallatia.android.opt.domain.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

public class CRMBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context : Context, intent : Intent) {

        if("RouteDetail_Alarm" == intent.action ) {
            val routeId : Int = intent.getIntExtra("RouteId", -1)
            val customerId : Int = intent.getIntExtra("CustomerId", -1)

            // Missing extras default to -1, so an alarm without either id, or with a zero id, is
            // dropped here.
            if (routeId > 0 && customerId > 0) {
                val startServiceIntent : Intent = Intent(context, CRMJobService::class.java)
                startServiceIntent.action = "RouteDetail_Notification_Data"
                startServiceIntent.putExtra("RouteId", routeId)
                startServiceIntent.putExtra("CustomerId", customerId)

                CRMJobService.enqueueWork(context, startServiceIntent)
            }
        }
    }
}
