/*
 * Activity that shows a crash report read from its launch intent. The message and the stack trace
 * are joined into one selectable text view inside a scroll view, built in code without a layout
 * file.
 */
package ZallaTia.Common.Exception;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Screen shown after an unhandled crash: the message and the stack trace (extras "error_message",
 * "stack_trace").
 */
public class ActivityCrashScreen extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Błąd aplikacji");
		final String message = getIntent().getStringExtra("error_message");
		final String stackTrace = getIntent().getStringExtra("stack_trace");
		final TextView text = new TextView(this);
		// 16 dp converted to pixels; at density 3 this gives 48 px of padding.
		final int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setTextIsSelectable(true);
		// A missing extra becomes empty text; the trace is placed two line breaks below the
		// message only when it exists.
		text.setText((message != null ? message : "") + (stackTrace != null ? "\n\n" + stackTrace : ""));
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
