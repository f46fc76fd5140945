/*
 * Shows one target's details: a white header with two circular progress bars beside the name and
 * description labels, and below it a scrolling page whose attribute list is filled from a
 * repository. onCreate takes the target from the application's container data for the TargetDetail
 * window, or else looks it up by the id kept in the saved state. Only then does it build the view
 * and fill it. createView must run before fillData, because fillData writes into the labels, the
 * bars and the inflated list. Both bars are animated by background threads that post each step to
 * the thread that ran fillData: first the in-time bar, then the realised bar.
 */
package pl.zallatia.android.wapromobile.activity.target

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.ProgressBar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ScrollView

import java.math.BigDecimal

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.target.Target
import pl.zallatia.android.wapromobile.repository.RepositoryType

class TargetDetailActivity : BaseActivity() {
    var _target: Target? = null
    var progressBarRealised: ProgressBar? = null
    private var progressBarRealisedInTime: ProgressBar? = null
    private var nameLabel: Label? = null
    private var descriptionLabel: Label? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(resources.getString(R.string.targetDetails))
        setDisplayHomeAsUpEnabled(true)
        try {
            val application = application as WaproMobileApplication
            // The container entry is the first source of the target. When it is null, the only
            // other source is the id stored by onSaveInstanceState.
            val lEntityData = application.getContainerData(WindowType.TargetDetail.value)
                    as EntityData?
            if (lEntityData != null) {
                _target = lEntityData.getFirstElement(Entity(EntityType.Target.value)) as Target?
                createView()
                fillData()
            } else {
                // With neither a container entry nor a saved id, _target stays null and no view is
                // built or filled.
                if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TARGET_ID)) {
                    // find may return no target. The let below then skips building the view.
                    _target = Target.find(savedInstanceState.getInt(KEY_TARGET_ID))
                    _target?.let {
                        createView()
                        fillData()
                    }
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _target?.targetId?.let { targetId ->
            outState.putInt(KEY_TARGET_ID, targetId)
        }
    }

    /**
     * Runs on the thread that owns the posting Handler. It does nothing while the bar has not been
     * created.
     */
    fun updateRealisedInTimeStatus(pStatus: Int) {
        progressBarRealisedInTime?.setProgress(pStatus)
    }

    fun updateRealisedStatus(pStatus: Int) {
        progressBarRealised?.setProgress(pStatus)
    }

    private fun fillData() {
        // A missing target clears both labels instead of leaving old text.
        if (_target != null) {
            nameLabel?.setText(_target!!.getName())
            descriptionLabel?.setText(_target!!.getTargetValueAndCurrentValueString())
        } else {
            nameLabel?.setText("")
            descriptionLabel?.setText("")
        }
        // The list comes from the layout inflated in addScrollDetailsList. If it is not found, the
        // list step is skipped.
        val list = findViewById<AttributeList>(R.id.customerDetailInformationList)
        list?.let {
            val lEntityData = EntityData()
            // The target is wrapped in EntityData under the Target entity key, which is the form
            // fillList takes.
            lEntityData.addEntityElement(Entity(EntityType.Target.value), _target)
            list.showHeader(false)
            list.fillList(RepositoryIdentity(RepositoryType.DataTargetCardDetail.value), 1, lEntityData, true)
        }


        val progressBarRealisedView = Thread(object : Runnable {
            var pStatus = 0
            // The Handler is created when this Runnable object is constructed, which happens on
            // the thread calling fillData, not on the worker thread. So posted updates run on the
            // calling thread.
            val handler = Handler()
            // Converts a fraction to a whole percent. For example, 0.375 × 100 = 37.5, and toInt
            // truncates this to 37. A null target or a null value gives 0.
            val big = _target?.getCurrentValueInPercent()?.multiply(BigDecimal(100))?.toInt() ?: 0

            override fun run() {
                // Steps through 0..big inclusive, sleeping PROGRESS_BAR_DELAY ms after each post.
                // For big = 37 that is 38 steps, about 570 ms.
                while (pStatus <= big) {
                    handler.post(object : Runnable {
                        override fun run() {
                            updateRealisedStatus(pStatus)
                        }
                    })

                    try {
                        Thread.sleep(PROGRESS_BAR_DELAY.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    ++pStatus
                }
                // The loop ends with pStatus at big + 1, so this last post sets the bar to exactly
                // big.
                handler.post(object : Runnable {
                    override fun run() {
                        updateRealisedStatus(big)
                    }
                })
            }
        })


        val progressBarRealisedInTimeView = Thread(object : Runnable {
            var pStatus = 0
            val handler = Handler()
            // Same conversion as above, but from the time-elapsed percentage.
            val big = _target?.getCurrentTimeInPercent()?.multiply(BigDecimal(100))?.toInt() ?: 0

            override fun run() {
                while (pStatus <= big) {
                    handler.post(object : Runnable {
                        override fun run() {
                            updateRealisedInTimeStatus(pStatus)
                        }
                    })

                    try {
                        Thread.sleep(PROGRESS_BAR_DELAY.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    ++pStatus
                }
                // Runs after every step of the in-time loop has been posted. This is the point
                // where the second animation is chained.
                handler.post(object : Runnable {
                    override fun run() {
                        updateRealisedInTimeStatus(big)

                        // the realised bar is animated only after the realised-in-time bar has finished
                        if (progressBarRealised != null && progressBarRealised!!.isVisible) {
                            // Started from the posting thread, so it begins only once the in-time
                            // animation is done. A bar set to GONE in createMainPanel is never
                            // animated.
                            progressBarRealisedView.start()
                        }
                    }
                })
            }
        })
        progressBarRealisedInTimeView.start()
    }

    private fun createView() {
        // Children are stacked vertically: the header panel first, then the scroll page filling
        // the rest.
        val mainContaner = createContentLayout()
        createMainPanel(mainContaner)
        addScrollDetailsList(mainContaner)
        setContentView(mainContaner)
    }

    private fun addScrollDetailsList(conteiner: LinearLayout) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated with no parent. The parameters given to addView below are the ones that take
        // effect in the container.
        val scrollPage = inflater.inflate(R.layout.customer_card_detail_page,
                null) as ScrollView
        scrollPage.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
        conteiner.addView(scrollPage, LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT))
    }

    private fun createContentLayout(): LinearLayout {
        val mainPanel = LinearLayout(this)
        mainPanel.orientation = LinearLayout.VERTICAL
        mainPanel.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT))
        return mainPanel
    }

    private fun createMainPanel(container: LinearLayout) {
        val mainPanel = Panel(this)
        mainPanel.orientation = LinearLayout.VERTICAL
        mainPanel.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT))
        mainPanel.setBackgroundColor(Color.WHITE)

        val titleMainPanel = Panel(this)
        initializeTitleMainPanel(titleMainPanel)

        val titleTile = Panel(this)
        initializeTitleTile(titleTile)

        progressBarRealisedInTime = ProgressBar(this, ProgressBar.ProgressBarType.Circle)
        progressBarRealised = ProgressBar(this, ProgressBar.ProgressBarType.Circle)
        // Kotlin == calls BigDecimal.equals, which also compares scale, so 0.5 and 0.50 count as
        // different. When the two values are equal, including both being null for a missing
        // target, the realised bar is hidden and one bar shows.
        if (_target?.getCurrentValueInPercent() == _target?.getCurrentTimeInPercent()) {
            progressBarRealised?.visibility = View.GONE
        } else {
            progressBarRealised?.visibility = View.VISIBLE
        }

        // The order of addView sets the left-to-right order in the horizontal header: in-time bar,
        // realised bar, then the text tile.
        titleMainPanel.addView(progressBarRealisedInTime)
        titleMainPanel.addView(progressBarRealised)
        titleMainPanel.addView(titleTile)

        mainPanel.addView(titleMainPanel)

        container.addView(mainPanel)
    }

    private fun initializeTitleMainPanel(panel: Panel) {
        panel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        panel.orientation = LinearLayout.HORIZONTAL
        // The top and bottom padding is scaled by DisplayMeasure, so its size follows the display.
        panel.setPadding(0,
                DisplayMeasure.getInstance().scalePixelLength(7),
                0, DisplayMeasure.getInstance().scalePixelLength(7))
        panel.gravity = Gravity.CENTER_VERTICAL
    }

    private fun initializeTitleImage(image: ImageView, resId: Int) {
        image.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        image.setImageResource(resId)
        image.setPadding(DisplayMeasure.getInstance().scalePixelLength(8),
                0, DisplayMeasure.getInstance().scalePixelLength(8), 0)
    }

    private fun initializeTitleTile(panel: Panel) {
        // Weight 1 gives the tile the width that is left after the two progress bars.
        panel.layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 1f)
        panel.orientation = LinearLayout.VERTICAL
        panel.gravity = Gravity.CENTER_VERTICAL
        // A raw pixel value. Unlike the other paddings, it does not pass through DisplayMeasure.
        panel.setPadding(30, 0, 0, 0)

        nameLabel = Label(this)
        nameLabel?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        nameLabel?.setTextColor(titleColor)
        nameLabel?.setTypeface(Typeface.BOLD)
        nameLabel?.setTextSize(titleSize)
        // The name is kept to one line and cut with an ellipsis at the end. The description,
        // below, takes DescriptionLines lines.
        nameLabel?.setSingleLine()
        nameLabel?.setEllipsize(TextUtils.TruncateAt.END)

        descriptionLabel = Label(this)
        descriptionLabel?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        descriptionLabel?.setTextColor(descriptionColor)
        descriptionLabel?.setTextSize(descriptionSize)
        descriptionLabel?.setLines(DescriptionLines)

        panel.addView(nameLabel)
        panel.addView(descriptionLabel)
    }

    companion object {
        private const val KEY_TARGET_ID = "targetId"
        private val BackgroundYellowColor = Color.rgb(255, 247, 222)
        val titleColor = Color.rgb(0x00, 0x00, 0x00)
        val titleSize = 14.7f
        val descriptionColor = Color.rgb(0x66, 0x66, 0x66)
        val descriptionSize = 12.0f
        const val DescriptionLines = 2
        /**
         * Milliseconds per percent step, because it is passed to Thread.sleep.
         */
        const val PROGRESS_BAR_DELAY = 15
    }

}
