package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;

import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

/**
 * MessagePopup - okno Popup wyświetlające Label
 * MessagePopup umożliwa ustawienie czasu wyświetlania
 */
public class MessagePopup extends PopupWindow
{
	/**
	 * Handler() binds to the Looper of the thread that constructs the popup.
	 */
	private final Handler _handler = new Handler();
	private final Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			try 
			{
				dismiss();
			}
			catch (Exception e) 
			{
				// Drops any further pending close if dismiss fails.
				_handler.removeCallbacks(_runnable);
				ExceptionHandler.handleException(e);
			}
			
		}
	};

	/** jedyna kontrolka MessagePopup */
	protected Label _textView;
	
	/**czas na autozamknięcie */
	private long _autoCloseTime;
	
	/**
	 * MessagePopup
	 * 
	 * @param textView Label
	 */
	public MessagePopup(Label textView)
	{
		super(textView);
		initialize(textView);
	}

	/**
	 * 
	 * @param textView Label wyświetlany w oknie
	 * @param width szerokość
	 * @param height wysokość
	 */
	public MessagePopup(Label textView, int width, int height)
	{
		super(textView, width, height);
		initialize(textView);
	}
	
	private void initialize(Label text)
	{
		// Lets the popup extend beyond the screen edges.
		setClippingEnabled(false);
		_textView = text;
	}

	/**
	 * Zwraca kontrolkę w MessagePopup
	 * 
	 * @return textView
	 */
	public Label getTextView()
	{
		return _textView;
	}

	/**
	 * Czas w milisekundach po którym okno zostanie zamknięte
	 * 
	 * @param autoCloseTime czas w milisekundach
	 */
	public void setAutoClose(long autoCloseTime)
	{
		_autoCloseTime = autoCloseTime;
		
		// Cancels a pending close; the new time takes effect on the next show.
		_handler.removeCallbacks(_runnable);
	}
	
	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff)
	{
		super.showAsDropDown(anchor, xoff, yoff);
		setupCloseRunnable();
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		super.showAtLocation(parent, gravity, x, y);
		setupCloseRunnable();
	}
	
	private void setupCloseRunnable() 
	{
		// A value of 0 or less disables auto-close. Each show restarts the timer, so showing again
		// with 3000 ms closes 3000 ms after the latest show.
		if(_autoCloseTime > 0)
		{
			_handler.removeCallbacks(_runnable);
			_handler.postDelayed(_runnable, _autoCloseTime);		
		}
	}

}
