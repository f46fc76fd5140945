// Stand-in of the codecrafters SimpleTableHeaderAdapter: column headers as centred texts of a set colour and size.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.codecrafters.tableview.TableHeaderAdapter;

public class SimpleTableHeaderAdapter extends TableHeaderAdapter {
    private final String[] headers;
    private int textColor = Color.BLACK;
    private int textSize = 18;

    public SimpleTableHeaderAdapter(Context context, String... headers) {
        super(context);
        this.headers = headers;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        if (columnIndex >= headers.length) return null;
        TextView view = new TextView(getContext());
        view.setText(headers[columnIndex]);
        view.setTextColor(textColor);
        view.setTextSize(textSize);
        view.setGravity(Gravity.CENTER);
        view.setPadding(4, 20, 4, 20);
        return view;
    }
}
