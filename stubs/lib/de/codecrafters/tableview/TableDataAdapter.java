// Stand-in of the codecrafters TableDataAdapter: a list adapter building each row from the cells getCellView gives.
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

import de.codecrafters.tableview.model.TableColumnWeightModel;

public abstract class TableDataAdapter<T> extends ArrayAdapter<T> {
    TableColumnWeightModel columnModel = new TableColumnWeightModel(0);

    public TableDataAdapter(Context context, List<T> data) {
        super(context, 0, data);
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        TableView.fillRow(row, columnModel, column -> getCellView(position, column, row));
        return row;
    }
}
