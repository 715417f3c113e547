/*
 * Groups a titled list of arbitrary items that the sections adapter shows under one header.
 */
package com.draberel.antiradarbasemodule.ui.adapter.sections_adapter;

import java.util.ArrayList;
import java.util.List;

public class Section {

    private String title;
    /**
     * getItems hands back this live list, so changes made through it or through addItem show in
     * the adapter only after it rebuilds its rows.
     */
    private List<Object> items;
    private int type;

    public Section(String title) {
        this.title = title;
        items = new ArrayList<>();
    }

    public Section(String title, List<Object> items) {
        this.title = title;
        // Copies the given items, so the caller's list stays separate from this one.
        this.items = new ArrayList<>(items);
    }

    public void addItem(Object item) {
        items.add(item);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public List<Object> getItems() {
        return items;
    }

}
