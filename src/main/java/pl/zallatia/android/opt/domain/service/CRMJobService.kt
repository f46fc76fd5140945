/*
 * Posts a reminder notification for one planned route visit as queued background work. enqueueWork
 * queues an intent under JOB_ID, and onHandleWork loads the RouteDetail and RouteKind for the ids
 * it carries. Only when both load does it build the notification, post it on the
 * reminderNotificationChannel channel and briefly wake the screen; tapping it opens
 * RouteDetailCardActivity.
 */
package pl.zallatia.android.opt.domain.service

import ZallaTia.Common.Exception.ExceptionHandler

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.PowerManager

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import java.text.SimpleDateFormat
import java.util.Date

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.route.RouteDetailCardActivity
import pl.zallatia.android.wapromobile.entity.dictionary.RouteKind
import pl.zallatia.android.wapromobile.entity.route.RouteDetail

public class CRMJobService : JobIntentService() {

    var _dateTimeFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    var _timeFormat : SimpleDateFormat = SimpleDateFormat("HH:mm:ss")


    override fun onHandleWork(intent : Intent) {
        val routeId : Int
        val customerId : Int
        var routeDetail : RouteDetail? = null
        var routeKind : RouteKind? = null

        if ("RouteDetail_Notification_Data" == intent.action) {
            routeId = intent.getIntExtra("RouteId", -1)
            customerId = intent.getIntExtra("CustomerId", -1)

            // Absent extras read as -1, and 0 also fails the check, so no lookup runs without two
            // positive ids.
            if (routeId > 0 && customerId > 0) {
                try {
                    routeDetail = RouteDetail.find(routeId, customerId)
                    routeKind = if (routeDetail?.routeKindId != null) RouteKind.find(
                            routeDetail?.routeKindId ?: 0) else null
                } catch (exc: Exception) {
                    // Lookup failures are reported through ExceptionHandler instead of ending the
                    // work; the values left null then skip the notification.
                    ExceptionHandler.handleException(exc)
                }
            }

            if (routeDetail != null && routeKind != null) {

                val myContext : Context = this
                val intentCall = Intent(myContext, RouteDetailCardActivity::class.java)

                val ShowOnlyText = intentCall

                // Tapping the notification starts RouteDetailCardActivity; FLAG_IMMUTABLE keeps
                // the Intent from being changed when the PendingIntent is sent.
                val ShowOnlyPendingIntent : PendingIntent = PendingIntent.getActivity(myContext, 0, ShowOnlyText,
                        PendingIntent.FLAG_IMMUTABLE)

                // On Android 8.0 and later the notification goes to the channel with this id,
                // which must already exist for it to be shown.
                var notificationBuilder = NotificationCompat.Builder(myContext, "reminderNotificationChannel")

                notificationBuilder.setAutoCancel(true)
                notificationBuilder.setLights(Color.BLUE, 500, 500)
                notificationBuilder.setContentTitle(
                        routeKind.routeName + " [" + formatDateTime(routeDetail.hourPlan) + "]\n")
                // With no customer and no remarks the text is just a space and a newline, since
                // each missing part becomes an empty string.
                notificationBuilder.setContentText(
                        (routeDetail.customer?.name ?: "") + " " + parseCustomerAddress(
                                routeDetail) + "\n" + (routeDetail.remarks ?: ""))

                // Same selection as in CRMIntentService: only waproinwentaryzator occurs in the
                // fixed string, at index 20, so app_st_ico is the icon.
                when {
                    "pl.zallatia.android.waproinwentaryzator".indexOf("wapromobile2") > 0 -> notificationBuilder.setSmallIcon(
                            R.drawable.app_gray_ico)
                    "pl.zallatia.android.waproinwentaryzator".indexOf("wapromobile") > 0 -> notificationBuilder.setSmallIcon(
                            R.drawable.app_ico)
                    "pl.zallatia.android.waproinwentaryzator".indexOf("wapromagazynier") > 0 -> notificationBuilder.setSmallIcon(
                            R.drawable.app_mag_ico)
                    "pl.zallatia.android.waproinwentaryzator".indexOf("waproinwentaryzator") > 0 -> notificationBuilder.setSmallIcon(
                            R.drawable.app_st_ico)
                    "pl.zallatia.android.waproinwentaryzator".indexOf("softlab") > 0 -> notificationBuilder.setSmallIcon(
                            R.drawable.app_soft_ico)
                    else -> notificationBuilder.setSmallIcon(R.drawable.app_ico)
                }

                val ringTone : Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                if (ringTone != null)
                    notificationBuilder.setSound(ringTone)
                notificationBuilder.setContentIntent(ShowOnlyPendingIntent)

                val notificationManager : NotificationManager = getSystemService(
                        Context.NOTIFICATION_SERVICE) as NotificationManager

                // build() creates the Notification, and the fixed id makes a repeat alarm replace
                // the earlier notification.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())

                val pm : PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

                val wl : PowerManager.WakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "My_Tag:")
                // acquire(1000) sets a one-second timeout, and release follows at once;
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
                wl.acquire(1000)
                wl.release()
            }
        }
    }

    private fun formatDateTime(dateTime :Date?):String {
        var result : String = ""
        if (dateTime != null) {
            result = _dateTimeFormat.format(dateTime) + " " + _timeFormat.format(dateTime)
        }

        return result
    }

    private fun parseCustomerAddress(routeDetail : RouteDetail):String {
        val city : String? = routeDetail.customer?.city
        val street : String? = routeDetail.customer?.street
        val locumNumber : String? = routeDetail.customer?.locumNumber
        var result : String

        val builder : StringBuilder = StringBuilder()

        if (city != null) {
            builder.append(city)
            builder.append(", ")
        }
        if (street != null) {
            builder.append(street)
            builder.append(" ")
        }
        if (locumNumber != null) {
            builder.append(locumNumber)
        }


        result = builder.toString()
        return result
    }


    companion object {

        /**
         * The same id as in CRMIntentService, so notifications from the two services replace each
         * other.
         */
        private const val NOTIFICATION_ID : Int = 500400
        /**
         * JobIntentService needs one fixed job id for all work enqueued to the same service class.
         */
        private const val JOB_ID : Int = 1000

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, CRMJobService::class.java, JOB_ID, intent)
        }
    }
}
