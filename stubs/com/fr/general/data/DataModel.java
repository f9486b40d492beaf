package com.fr.general.data;

/**
 * Stand-in for the platform's table data that a condition reads.
 */
public interface DataModel {
    int getColumnCount();

    String getColumnName(int column);

    Object getValueAt(int row, int column);
}
