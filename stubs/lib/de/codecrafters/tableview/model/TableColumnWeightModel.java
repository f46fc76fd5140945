// Stand-in of the codecrafters TableColumnWeightModel: the number of columns and the relative width of each (1 unless set).
package de.codecrafters.tableview.model;

import java.util.Arrays;

public class TableColumnWeightModel {
    private final int[] weights;

    public TableColumnWeightModel(int columnCount) {
        weights = new int[columnCount];
        Arrays.fill(weights, 1);
    }

    public void setColumnWeight(int columnIndex, int weight) {
        weights[columnIndex] = weight;
    }

    public int getColumnWeight(int columnIndex) {
        return weights[columnIndex];
    }

    public int getColumnCount() {
        return weights.length;
    }
}
