/*
 * Lets the user schedule a reminder alarm for a route stop a chosen number of minutes before its
 * planned hour. onCreate first reads the route id, customer id and planned time, taken from the
 * application's container data or, when that is empty, from the saved instance state. It then
 * builds a screen with a minutes field, a repeat check box with its own field, and two bottom
 * buttons. Pressing the save button passes the minutes to createCRMServiceWithNotification, which
 * registers an AlarmManager broadcast to CRMBroadcastReceiver carrying both ids, shows the alarm
 * time in a toast and closes the activity. onSaveInstanceState keeps the three values so a
 * recreated activity can still schedule.
 */
package pl.zallatia.android.wapromobile.activity.notification

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControl
import ZallaTia.Common.Layout.OffsetValue
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Panel
import ZallaTia.Controls.TextBox.NumericTextBox

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import pl.zallatia.android.opt.domain.service.CRMBroadcastReceiver
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.route.RouteDetail

class NotificationActivity : BaseActivity() {
    /**
     * Route id, customer id and planned hour of the stop. All stay null until onCreate fills them,
     * and scheduling throws if either id is still null when save is pressed.
     */
    private var RouteId: Int? = null
    private var CustomerId: Int? = null
    private var HourPlan: Date? = null

    /**
     * Created in mainView, which runs inside onCreate, so the listeners below can dereference
     * these with !! once the layout exists.
     */
    private var _timeToNotificationTextBox: NumericTextBox? = null
    private var _useRepeatCheckBox: CheckBox? = null
    private var _repeatTimeToNotificationTextBox: NumericTextBox? = null

    /**
     * The integer in the minutes box is used as the number of minutes before the planned hour. Any
     * exception, such as a missing id or a null HourPlan, goes to ExceptionHandler and the
     * activity stays open.
     */
    private val _onSaveBtnClickListener = View.OnClickListener {
        try {
            val interval = _timeToNotificationTextBox!!.integerValue.toInt()
            createCRMServiceWithNotification(interval.toLong())
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private val _onBackBtnClickListener = View.OnClickListener {
        try {
            finish()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
    /**
     * Copies the check box state onto the repeat minutes box, which mainView creates disabled to
     * match the box starting unchecked.
     */
    private val _checkListener = CompoundButton.OnCheckedChangeListener { buttonView, checked ->
        try {
            _repeatTimeToNotificationTextBox!!.setEnabled(checked)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setWindowTitle("Ustaw przypomnienie ")
            var routeDetail: RouteDetail? = null
            // Container data registered under this window type takes priority; the saved bundle is
            // read only when the container returns null.
            val data =
                (application as WaproMobileApplication).getContainerData(
                    WindowType.NotificationActivity.getValue()
                ) as EntityData?
            if (data != null) {
                routeDetail = data.firstEntity as RouteDetail?
                if (routeDetail != null) {
                    RouteId = routeDetail.routeId
                    CustomerId = routeDetail.customerId
                    HourPlan = routeDetail.hourPlan
                }
            } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ROUTE_ID)) {
                // The route id key is the only thing checked here, and getInt returns 0 for a
                // customer id that was never saved.
                RouteId = savedInstanceState.getInt(KEY_ROUTE_ID)
                CustomerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)

                val hourPlanMilis = savedInstanceState.getLong(KEY_HOUR_PLAN)
                // getLong returns 0 when the key is absent, so 0 is read as no planned hour and
                // HourPlan stays null.
                if (hourPlanMilis != 0L) {
                    HourPlan = Date(hourPlanMilis)
                }
            }

            // The button bar is added first and pinned to the bottom by its own RelativeLayout
            // rules; the scroll view with the fields follows.
            val mainContentLayout = RelativeLayout(this).apply {
                layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                addView(addStandardButtons())
                addView(mainView())
            }

            super.setContentView(mainContentLayout)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private fun CreateCRMNotification(timeToNotification: Long, repeatTimeToNotification: Long) {
        if (RouteId == null)
            throw Exception("Nie można ustawić przypomnienia: RouteId jest puste")
        else if (CustomerId == null)
            throw Exception("Nie można ustawić przypomnienia: CustomerId jest puste")

        val context = this.getApplicationContext()

        val intent = Intent(context, CRMBroadcastReceiver::class.java)
        intent.setAction("RouteDetail_Alarm")
        intent.putExtra("RouteId", RouteId)
        intent.putExtra("CustomerId", CustomerId)

        var pendingIntent: PendingIntent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent =
                PendingIntent.getBroadcast(context, (Math.random() * 1000).toInt(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent =
                PendingIntent.getBroadcast(context, (Math.random() * 1000).toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Minutes become milliseconds before they are subtracted, so 30 minutes gives 30 * 60000 =
        // 1800000 ms before HourPlan.
        val notificationTime = HourPlan!!.time - timeToNotification  * 60000
        (context.getSystemService(ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.RTC_WAKEUP,
            notificationTime,
            pendingIntent
        )

        val calendar = GregorianCalendar.getInstance()
        calendar.setTimeInMillis(notificationTime)
        val y = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so March gives 2 and m becomes 3.
        val m = calendar.get(Calendar.MONTH) + 1
        val d = calendar.get(Calendar.DAY_OF_MONTH)
        val h = calendar.get(Calendar.HOUR_OF_DAY)
        val min = calendar.get(Calendar.MINUTE)
        val s = calendar.get(Calendar.SECOND)
        val dateStr = h.toString() + ":" + min + ":" + s + " " + d + "/" + m + "/" + y
        Toast.makeText(this, "Nowe przypomnienie\n" + ValueFormatter.formatDateValue(calendar.time, "DT"), Toast.LENGTH_LONG).show()
        finish()
    }

    // Schedules the alarm the given number of minutes before the planned hour.
    private fun createCRMServiceWithNotification(timeToNotification: Long) {
        // Both ids are checked before anything is registered, so a missing id throws to the caller
        // with no alarm set. A null HourPlan fails later at !!, still before the alarm is set.
        if (RouteId == null)
            throw Exception("Nie można ustawić przypomnienia: RouteId jest puste")
        else if (CustomerId == null)
            throw Exception("Nie można ustawić przypomnienia: CustomerId jest puste")

        val context = this.getApplicationContext()

        // The action and the two ids are what CRMBroadcastReceiver receives when the alarm fires.
        val intent = Intent(context, CRMBroadcastReceiver::class.java)
        intent.setAction("RouteDetail_Alarm")
        intent.putExtra("RouteId", RouteId)
        intent.putExtra("CustomerId", CustomerId)

        var pendingIntent: PendingIntent? = null
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is a random number from 0 to 999. Extras do not make PendingIntents
            // distinct, so a different code is what keeps a new reminder from replacing an earlier
            // one with the same action.
            pendingIntent =
                PendingIntent.getBroadcast(context, (Math.random() * 1000).toInt(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent =
                PendingIntent.getBroadcast(context, (Math.random() * 1000).toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // With HourPlan at 10:00 and 15 minutes, 15 * 60000 = 900000 ms earlier gives 09:45.
        // RTC_WAKEUP uses wall-clock time and wakes the device, and set is inexact on recent
        // Android, so delivery may come somewhat later.
        val notificationTime = HourPlan!!.time - timeToNotification  * 60000
        (context.getSystemService(ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.RTC_WAKEUP,
            notificationTime,
            pendingIntent
        )

        // The calendar only carries the computed alarm time to ValueFormatter for the toast text.
        val calendar = GregorianCalendar.getInstance()
        calendar.setTimeInMillis(notificationTime)
        Toast.makeText(this, "Nowe przypomnienie\n" + ValueFormatter.formatDateValue(calendar.time, "DT"), Toast.LENGTH_LONG).show()
        // finish is called here rather than in the click listener, so the screen closes only after
        // scheduling succeeds.
        finish()
    }

    /**
     * Returns a white ScrollView around a vertical panel holding the minutes box and a horizontal
     * row with the repeat check box and its minutes box. Padding and margins are scaled through
     * DisplayMeasure, while the row's top padding of 40 is in raw pixels.
     */
    private fun mainView(): View? {
        val mainPanel = Panel(this)
        mainPanel.orientation = LinearLayout.VERTICAL
        mainPanel.gravity = Gravity.FILL_VERTICAL
        mainPanel.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        mainPanel.isFocusable = true
        mainPanel.isFocusableInTouchMode = true
        mainPanel.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(15)
        )
        mainPanel.setMargin(
            OffsetValue(
                DisplayMeasure.getInstance().scalePixelLength(4),
                DisplayMeasure.getInstance().scalePixelLength(5),
                DisplayMeasure.getInstance().scalePixelLength(4),
                DisplayMeasure.getInstance().scalePixelLength(5)
            )
        )

        _timeToNotificationTextBox = NumericTextBox(this).apply {
            setIsDecimal(false)
            textSize = 13f
            setLabelText("Powiadom (x minut) przed:")
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The default lead time is 15 minutes, which save uses if the user changes nothing.
            setText("15")
        }
        mainPanel.addControl(_timeToNotificationTextBox, ControlLayoutInfo(1, null))

        _useRepeatCheckBox = CheckBox(this).apply {
            setLabelText(" następnie powtarzaj co")
            setTextSize(13f)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            setOnCheckedChangeListener(_checkListener)
        }

        _repeatTimeToNotificationTextBox = NumericTextBox(this).apply {
            isEnabled = false
            setIsDecimal(false)
            setLabelText("")
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            setText("15")
        }


        val radioPanel = Panel(this).apply {
            setPadding(0, 40, 0, 0)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.FILL_VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addControl(_useRepeatCheckBox, ControlLayoutInfo(1, null))
            addControl(_repeatTimeToNotificationTextBox, ControlLayoutInfo(2, null))
        }

        val mainPanelScroll = ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(mainPanel)
        }

        return mainPanelScroll
    }

    /**
     * Builds the bottom bar with the back button first and the save button second, each at weight
     * 0.5 so they split the width. The bar sits inside a LinearLayout whose RelativeLayout params
     * pin it to the bottom centre of the root.
     */
    private fun addStandardButtons(): View {
        val btnPanel = Panel(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(3, 10, 3, 0)
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            gravity = Gravity.BOTTOM
        }

        val saveButton: Button = Button(this)
        saveButton.setButtonStyle(ButtonStyle.Navy)
        saveButton.setText("Ustaw")
        saveButton.layoutParams =
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f)
        saveButton.setOnClickListener(_onSaveBtnClickListener)

        val backButton: Button = Button(this)
        backButton.setButtonStyle(ButtonStyle.Navy)
        backButton.setText("Anuluj")
        backButton.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f)
        backButton.setOnClickListener(_onBackBtnClickListener)

        btnPanel.addControl(backButton as IControl?, ControlLayoutInfo(0, null))
        btnPanel.addControl(saveButton as IControl?, ControlLayoutInfo(1, null))

        val btnPanelLL = LinearLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            id = 1
            addView(btnPanel)
        }
        return btnPanelLL
    }

    /**
     * Writes only the values that are set. Because onCreate checks for the route id key, a saved
     * state without a route id restores nothing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (RouteId != null)
            outState.putInt(KEY_ROUTE_ID, RouteId!!)

        if (CustomerId != null)
            outState.putInt(KEY_CUSTOMER_ID, CustomerId!!)

        if (HourPlan != null)
            outState.putLong(KEY_HOUR_PLAN, HourPlan!!.time)
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
         */
        private const val KEY_ROUTE_ID = "routeId"
        private const val KEY_CUSTOMER_ID = "customerId"
        private const val KEY_HOUR_PLAN = "hourPlan"

        /**
         * Builds an intent for CRMBroadcastReceiver with no action and request code 1 and hands it
         * to AlarmManager.cancel. That call removes only alarms registered with an equal
         * PendingIntent, meaning the same action, component and request code.
         */
        @JvmStatic
        fun cancelAlarm(context: Context) {
            val alarmIntent = Intent(context, CRMBroadcastReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context, 1, alarmIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
    }
}
