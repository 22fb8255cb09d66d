/*
 * Pairs one heading row with an observable list of data rows to make a table that notes store
 * under a name; both references are kept as passed.
 */
package com.obvibex.ographer.model;

import javafx.collections.ObservableList;

public class NoteTable {
    private final TableData headings;
    private final ObservableList<TableData> data;

    public NoteTable(TableData headings, ObservableList<TableData> data){
        this.headings = headings;
        this.data = data;
    }

    public TableData getHeadings() {
        return headings;
    }

    public ObservableList<TableData> getData(){
        return data;
    }
}
