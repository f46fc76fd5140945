/*
 * Creates the list control for a ListType: SimpleListView for Simple, ListView for Normal, and
 * null for any other value.
 */
package ZallaTia.Controls.List;

import android.content.Context;

public class ListViewFactory 
{	
	public IListView build(ListType type, 
			Context context)
	{
		IListView list = null;
		
		switch(type)
		{
			case Simple:
				list = new SimpleListView(context);
				break;
			case Normal:
				list = new ListView(context);
				break;
		}
		
		return list;
	}
}
