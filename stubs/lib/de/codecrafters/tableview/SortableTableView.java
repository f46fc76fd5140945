// Stand-in of the codecrafters SortableTableView: the TableView as the layout names it (no column sorting is set up by the app).
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;

public class SortableTableView<T> extends TableView<T> {
    public SortableTableView(Context context) {
        super(context);
    }

    public SortableTableView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }
}
