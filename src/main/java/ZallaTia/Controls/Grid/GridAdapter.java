package ZallaTia.Controls.Grid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** Adapter over views given ready-made, one per grid cell. */
public class GridAdapter extends BaseAdapter
{
	private final List<View> _views = new ArrayList<View>();

	public void addView(View view) { _views.add(view); }

	public void addView(View view, int index) { _views.add(index, view); }

	/** Removes the view, or the layout that addControl put it in. */
	public void removeView(View view) { if (!_views.remove(view)) _views.remove(view.getParent()); }

	public void clearViews() { _views.clear(); }

	@Override
	public int getCount() { return _views.size(); }

	@Override
	public Object getItem(int position) { return _views.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { return _views.get(position); }
}
