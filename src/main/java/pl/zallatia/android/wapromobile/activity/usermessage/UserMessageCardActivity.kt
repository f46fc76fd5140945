/*
 * Shows one user message as a card on a single page inside a tab whose tab strip is hidden. The
 * message id comes from the application's container data for the card window; when there is none,
 * it comes from the saved state bundle. The message is loaded by that id, and it is marked read
 * only when the id came from container data. onCreate builds the tab and its detail page, and the
 * tab's selection listener then calls fillPage for the current page. fillPage moves a reused
 * header view into the detail layout, writes the date once and refills the message body on each
 * call.
 */
package pl.zallatia.android.wapromobile.activity.usermessage

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Label
import ZallaTia.Controls.Settings.ListColumnTypeSettings
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.usermessage.UserMessage

class UserMessageCardActivity : BaseActivity() {

    companion object {
        /**
         * Bundle key that onSaveInstanceState writes the message id under; onCreate reads it only
         * when the application holds no container data for this window.
         */
        private const val KEY_MESSAGE_ID = "messageId"
    }

    enum class PageType {
        DETAIL_PAGE
    }

    private val PageDetailsName = "DETAIL"
    /**
     * Pages that fillPage has filled; the contains check keeps each page type in the list at most
     * once.
     */
    private val _pagesFilled : ArrayList<PageType> = ArrayList()
    private var _tab: Tab? = null

    private var _messageId: Int? = null
    private var _userMessage: UserMessage? = null
    /**
     * Set after the date label is written, so the date text and style are applied only on the
     * first fill.
     */
    private var _isHeaderFilled: Boolean = false
    /**
     * Header view, inflated on the first fill and reused afterwards; it is detached from its
     * current parent before each insertion.
     */
    private var _userMessageCardHeader: View? = null

    /**
     * Registered on the tab in preapareTabPages; each selection change fills the current page, and
     * nothing happens when getCurrentPage returns null.
     */
    private val _selectedChanged = object : OnSelectedChanged {
        override fun selectedChanged() {
            val pageType = getCurrentPage()
            pageType?.let { fillPage(pageType) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true)

        var application = getApplication() as WaproMobileApplication

        // Container data takes precedence; the saved bundle is consulted only when this is null.
        val data = application.getContainerData(WindowType.UserMessageCard.value) as EntityData?
        if (data != null) {
            val entity = Entity(EntityType.UserMessage.value)
            try {
                // The id is read as a nullable Int, and a missing value makes the lookup below use
                // 0.
                _messageId = data.getValue(entity, "MessageId") as Int?
                _userMessage = UserMessage.find(_messageId ?: 0)
                // Only this path marks the message read; restoring from a bundle loads the message
                // without setting the flag.
                _userMessage?.readed = true
            } catch (exception: LibraryException) {
                ExceptionHandler.handleException(exception)
            } catch (exception: Exception) {
                ExceptionHandler.handleException(exception)
            }
        } else if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_MESSAGE_ID)) {
                try {
                    // getInt is reached only after containsKey, so a bundle without the key leaves
                    // _messageId null and loads no message.
                    _messageId = savedInstanceState.getInt(KEY_MESSAGE_ID)
                    _userMessage = UserMessage.find(_messageId ?: 0)
                } catch (exception: Exception) {
                    ExceptionHandler.handleException(exception)
                }
            }
        }

        // Tabs are built whether or not a message was loaded.
        preapareTabPages()
    }

    private fun preapareTabPages() {
        val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        _tab = Tab(this)
        // The listener is attached before the page is added, so a selection change raised while
        // adding the page reaches fillPage.
        _tab!!.addOnSelectedChanged(_selectedChanged)
        // The tab strip is hidden because only the detail page exists, so the tab serves as a page
        // container.
        _tab!!.setTabsStyle(TabsStyle.Hidden)
        // The tab becomes the content view, so fillPage can find the detail views through
        // findViewById.
        setContentView(_tab)

        try {
            var page = TabPage(this)
            page.setVerticalGravity(Gravity.CENTER_HORIZONTAL)
            page.setTitle(resources.getString(R.string.CardTitle))
            page.setIndicator(resources.getString(R.string.PageDetailsTitle))
            // Inflated without a parent; fillPage relies on userMessageCardDetailLayout's parent
            // being this ScrollView.
            var view = inflater.inflate(R.layout.user_message_card_detail_page, null) as ScrollView
            view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            page.addView(view)
            // Registered under PageDetailsName, the same key that getCurrentPage checks.
            _tab!!.addPage(PageDetailsName, page)
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    private fun fillPage(pageType: PageType) {
        if (_userMessageCardHeader == null) {
            val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            _userMessageCardHeader = inflater.inflate(R.layout.user_message_card_header, null)
        }

        // A view can have only one parent, so the header is removed from its previous container
        // first; otherwise addView would throw IllegalStateException.
        val parent = _userMessageCardHeader!!.parent as LinearLayout?
        if (parent != null)
            parent.removeView(_userMessageCardHeader)

        when (pageType) {
            PageType.DETAIL_PAGE -> {
                val detailLayout = findViewById<LinearLayout>(R.id.userMessageCardDetailLayout)
                // Index 0 places the header above the rest of the detail content.
                detailLayout.addView(_userMessageCardHeader, 0)

                val scrollView = detailLayout.parent as ScrollView
                // Scrolls to the top on every fill, so the header is in view.
                scrollView.fullScroll(View.FOCUS_UP)

                if (!_isHeaderFilled) {
                    val messageDateLabel = findViewById<Label>(R.id.userMessageDateLabel)
                    // The date is appended to the label prefix; when messageDate is null, the
                    // concatenation appends the text null.
                    messageDateLabel.text = resources.getString(R.string.LabelMessageDateText) + _userMessage!!.messageDate?.toLocaleString()
                    messageDateLabel.setTypeface(Typeface.BOLD)
                    messageDateLabel.setTextColor(Color.BLACK)

                    _isHeaderFilled = true
                }

                when (pageType) {
                    PageType.DETAIL_PAGE -> {
                        val messageLabel = findViewById<Label>(R.id.userMessageCardMessageLabel)
                        val messageTextBox = findViewById<Label>(R.id.userMessageCardMessageTextBox)
                        // Padding of 9 is scaled for the display, and the same value is used on
                        // all four sides of both labels.
                        val padding = DisplayMeasure.getInstance().scalePixelLength(9)
                        messageLabel.setBackgroundColor(ListColumnTypeSettings.NameColumnBackgroundColor)
                        messageLabel.setTextColor(ListColumnTypeSettings.NameColumnTextColor)
                        messageLabel.setTypeface(Typeface.BOLD)
                        messageLabel.setPadding(padding, padding, padding, padding)
                        messageLabel.text = resources.getString(R.string.LabelMessageBodyText)

                        messageTextBox.setPadding(padding, padding, padding, padding)
                        messageTextBox.setTextColor(Color.BLACK)
                        messageTextBox.text = _userMessage!!.messageBody

                        if (!_pagesFilled.contains(pageType))
                            _pagesFilled.add(pageType)
                    }
                }
            }
        }
    }

    /**
     * Maps the selected tab key to a page type; any key other than PageDetailsName yields null.
     */
    private fun getCurrentPage(): UserMessageCardActivity.PageType? {
        return when {
            _tab!!.isTabSelected(PageDetailsName) -> PageType.DETAIL_PAGE
            else -> null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when an id is set; otherwise the key stays absent, and onCreate's
        // containsKey check skips restoring.
        _messageId?.let { outState.putInt(KEY_MESSAGE_ID, it) }
    }
}
