package pl.zallatia.android.wapromobile.activity.error

import android.content.Intent
import android.os.Bundle

import pl.zallatia.android.wapromobile.activity.BaseErrorActivity
import pl.zallatia.android.wapromobile.errorhandle.ErrorNotify

/**
 * Shows the error passed by ErrorNotify in the ErrorTitle and ErrorMessage extras. A new error
 * brought to an open window replaces the shown one.
 */
class ErrorActivity : BaseErrorActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createErrorView())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        setContentView(createErrorView())
    }

    override fun createErrorView(): ErrorView =
        ErrorView(this, intent.getStringExtra(ErrorNotify.ErrorTitle), intent.getStringExtra(ErrorNotify.ErrorMessage))
}
