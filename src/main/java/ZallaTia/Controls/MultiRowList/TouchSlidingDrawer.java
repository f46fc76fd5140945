/*
 * Vertical layout of a header above a scrolling content area that stays hidden until the drawer
 * opens. Touches on the header feed a gesture detector: a tap toggles the open state, and a mostly
 * vertical fling opens on a downward swipe and closes on an upward one. Each change of state goes
 * through setOpen, which shows or hides the content and notifies the listener.
 */
package ZallaTia.Controls.MultiRowList;

import ZallaTia.Controls.Header;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A panel at the top of a screen: its header is always shown, and a tap on it or a swipe down
 * slides the content open below it (a swipe up or another tap closes it).
 */
public class TouchSlidingDrawer extends LinearLayout
{
	public interface OnTouchSlidingDrawerListener
	{
		void onTouchSlidingDrawerOpened(TouchSlidingDrawer drawer);

		void onTouchSlidingDrawerClosed(TouchSlidingDrawer drawer);

		void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer drawer);
	}

	private static final long AnimationDuration = 250;

	private final Header _header;
	private final ScrollView _content;
	private OnTouchSlidingDrawerListener _listener;
	private boolean _open;

	public TouchSlidingDrawer(Context context, Header header)
	{
		super(context);
		setOrientation(VERTICAL);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_header = header;
		_content = new ScrollView(context);
		_content.setVisibility(GONE);
		addView(_header);
		addView(_content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			// Returning true from onDown claims the gesture, so the detector receives the later
			// events it needs to recognize taps and flings.
			@Override
			public boolean onDown(MotionEvent e) { return true; }

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				setOpen(!_open, true);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Only flings that are more vertical than horizontal count, and a positive Y
				// velocity means downward, which opens. For example, vx=200 and vy=-900 closes the
				// drawer, while vx=900 and vy=200 is ignored.
				if (Math.abs(velocityY) > Math.abs(velocityX))
					setOpen(velocityY > 0, true);
				return true;
			}
		});
		// The detector's result is returned, so the header consumes the touches it handles.
		_header.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
	}

	public void setOnTouchSlidingDrawerListener(OnTouchSlidingDrawerListener listener)
	{
		_listener = listener;
	}

	public void setStyle(SlidingDrawerStyle style)
	{
		// Any style other than Red or Yellow, Blue included, gets the light blue background. A
		// null style throws NullPointerException in the switch.
		switch (style)
		{
			case Red:
				_content.setBackgroundColor(Color.rgb(253, 236, 236));
				break;
			case Yellow:
				_content.setBackgroundColor(Color.rgb(255, 249, 219));
				break;
			default:
				_content.setBackgroundColor(Color.rgb(231, 240, 250));
		}
	}

	public void setHeaderText(String text)
	{
		_header.setTextValue(text);
	}

	public void setHeaderValue(int value) throws Exception
	{
		_header.setHeaderValue(value);
	}

	public void addContentView(View view)
	{
		_content.addView(view);
	}

	public boolean isOpen()
	{
		return _open;
	}

	public void setOpen(boolean open, boolean animate)
	{
		// Asking for the current state does nothing, so the listener never sees the same event
		// twice in a row.
		if (open == _open)
			return;
		// BeforeOpen fires while isOpen still reports false.
		if (open && _listener != null)
			_listener.onTouchSlidingDrawerBeforeOpen(this);
		_open = open;
		// Cancels a fade still running from an earlier open before the visibility changes.
		_content.animate().cancel();
		if (open)
		{
			_content.setVisibility(VISIBLE);
			if (animate)
			{
				// Fades the content in from transparent over 250 ms.
				_content.setAlpha(0f);
				_content.animate().alpha(1f).setDuration(AnimationDuration);
			}
			if (_listener != null)
				_listener.onTouchSlidingDrawerOpened(this);
		}
		else
		{
			// Closing hides the content at once, with no animation.
			_content.setVisibility(GONE);
			if (_listener != null)
				_listener.onTouchSlidingDrawerClosed(this);
		}
	}

	public void hideSystemSoftwareKeyboard()
	{
		InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, so the keyboard is hidden only when the manager
		// exists.
		if (manager != null)
			manager.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
