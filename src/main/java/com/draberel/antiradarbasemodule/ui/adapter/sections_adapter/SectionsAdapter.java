/*
 * An abstract list adapter that shows sections as headers, each followed by its items. Every
 * section change goes through updateData, which flattens the sections into adapterItems, and every
 * position-based call reads that flat list. Header rows are drawn here from the section title,
 * while subclasses draw item rows in getItemView.
 */
package com.draberel.antiradarbasemodule.ui.adapter.sections_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * The flat rows in display order, rebuilt from sectionList on every change and never edited
     * directly.
     */
    private ArrayList<SectionsAdapterItem> adapterItems;
    private ArrayList<Section> sectionList;

    public SectionsAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapterItems = new ArrayList<>();
        sectionList = new ArrayList<>();
    }

    // Работа с секциями

    public void setSectionList(List<Section> sectionList) {
        // Copies the argument, so later changes to the caller's list don't affect rows until
        // another call rebuilds them.
        this.sectionList = new ArrayList<>(sectionList);
        updateData();
    }

    public void addSection(Section section) {
        sectionList.add(section);
        updateData();
    }

    public void removeSection(Section section) {
        sectionList.remove(section);
        updateData();
    }

    public void removeSection(int index) {
        // Removes by index, unlike the overload above that removes the first section equal to the
        // argument.
        sectionList.remove(index);
        updateData();
    }

    public void clearAllSections() {
        sectionList.clear();
        updateData();
    }

    public void updateSection(Section section, int index) {
        sectionList.set(index, section);
        updateData();
    }

    public List<Section> getSectionList() {
        // Returns the internal list, so changing it directly skips the rebuild and leaves the rows
        // out of date.
        return sectionList;
    }

    // Работа с адаптером

    @Override
    public int getItemViewType(int i) {
        // The result is 0 for headers and 1 for items, which matches the two view types declared
        // below. That keeps recycled views to the right kind of row.
        return adapterItems.get(i).getTypeIntValue();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns. A third row kind would need this raised.
        return 2;
    }

    @Override
    public int getCount() {
        return adapterItems.size();
    }

    @Override
    public Object getItem(int i) {
        return adapterItems.get(i);
    }

    public SectionsAdapterItem getSectionsAdapterItem(int i) {
        return (SectionsAdapterItem) getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        SectionsAdapterItem sectionsAdapterItem = getSectionsAdapterItem(i);

        // An entry with no object, such as a header whose section title is null, returns
        // convertView unchanged.
        if (sectionsAdapterItem == null || sectionsAdapterItem.getObject() == null) {
            return convertView;
        }

        if (sectionsAdapterItem.getType() == SectionsAdapterItem.Type.Header) {
            return getSectionHeaderView(sectionsAdapterItem.getObject(), convertView, viewGroup);
        } else {
            return getItemView(sectionsAdapterItem.getObject(), convertView, viewGroup);
        }
    }

    // Работа с View

    public View getSectionHeaderView(Object object, View convertView, ViewGroup viewGroup) {
        // Header entries carry the section title as their object, so the cast to String holds for
        // headers built by updateData.
        String title = (String) object;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.cell_section_header, viewGroup, false);
        }
        TextView textViewHeader = view.findViewById(R.id.textViewCellSectionHeader);
        textViewHeader.setText(title);
        return view;
    }

    /**
     * Subclasses bind a section item here, reusing convertView when it is given. The object is
     * whatever was added to the Section.
     */
    abstract public View getItemView(Object object, View convertView, ViewGroup viewGroup);


    // Внутреннее

    public LayoutInflater getInflater() {
        return inflater;
    }

    public Context getContext() {
        return context;
    }

    private void updateData() {
        // Example: section A with two items and section B with none give [Header A, Item, Item,
        // Header B], a count of 4. An empty section still gets its header row.
        adapterItems.clear();
        for (Section section : sectionList) {
            SectionsAdapterItem cellItemHeader = new SectionsAdapterItem(section, SectionsAdapterItem.Type.Header, section.getTitle());
            adapterItems.add(cellItemHeader);
            for (Object item : section.getItems()) {
                SectionsAdapterItem cellItem = new SectionsAdapterItem(section ,SectionsAdapterItem.Type.Item, item);
                adapterItems.add(cellItem);
            }
        }
    }
}
