// Stand-in of the codecrafters TableView library: a header row over a list of rows, cells sized by column weights.
package de.codecrafters.tableview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.codecrafters.tableview.model.TableColumnWeightModel;

public class TableView<T> extends LinearLayout {
    private final LinearLayout header;
    private final ListView rows;
    private TableColumnWeightModel weights = new TableColumnWeightModel(0);
    private TableHeaderAdapter headers;
    private TableDataAdapter<T> data;

    public TableView(Context context) {
        this(context, null);
    }

    /**
     * Only LinearLayout reads the attributes here: the library's own table attributes, such as
     * tableView_columnCount, are ignored. The column count therefore stays 0, and no header or
     * cells are drawn until setColumnModel supplies a model with columns.
     */
    public TableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        header.setBackgroundColor(Color.DKGRAY);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rows = new ListView(context);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public TableColumnWeightModel getColumnModel() {
        return weights;
    }

    public void setColumnModel(TableColumnWeightModel columnModel) {
        weights = columnModel;
        if (data != null) data.columnModel = columnModel;
        setHeaderAdapter(headers);
    }

    public TableHeaderAdapter getHeaderAdapter() {
        return headers;
    }

    public void setHeaderAdapter(TableHeaderAdapter headerAdapter) {
        headers = headerAdapter;
        header.removeAllViews();
        if (headerAdapter != null) fillRow(header, weights, column -> headerAdapter.getHeaderView(column, header));
    }

    public TableDataAdapter<T> getDataAdapter() {
        return data;
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        data = dataAdapter;
        dataAdapter.columnModel = weights;
        rows.setAdapter(dataAdapter);
    }

    interface CellFactory {
        View getCell(int column);
    }

    /** Puts one cell per column into the row, each as wide as its weight; a missing cell leaves its column empty. */
    static void fillRow(LinearLayout row, TableColumnWeightModel model, CellFactory cells) {
        for (int c = 0; c < model.getColumnCount(); c++) {
            View cell = cells.getCell(c);
            row.addView(cell != null ? cell : new View(row.getContext()),
                    new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, model.getColumnWeight(c)));
        }
    }
}
