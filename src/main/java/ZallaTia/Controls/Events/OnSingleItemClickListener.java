package ZallaTia.Controls.Events;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/** Item click listener that ignores a second click arriving within a short time of the first. */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener
{
	private static final long MinClickInterval = 600;
	private long _lastClickTime = 0;

	public abstract void onSingleItemClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		long now = SystemClock.elapsedRealtime();
		if (now - _lastClickTime < MinClickInterval)
			return;
		_lastClickTime = now;
		onSingleItemClick(parent, view, position, id);
	}
}
