/*
 * Wraps one flat row of the sections adapter: the section it came from, whether it is a header or
 * an item, and its payload. The two kinds map to the integer view types the list needs.
 */
package com.draberel.antiradarbasemodule.ui.adapter.sections_adapter;

public class SectionsAdapterItem {

    public enum Type {
        Header, Item
    }

    /**
     * 0 and 1 must stay below the adapter's view type count of 2.
     */
    private static final int HEADER_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    private Section section;
    private Type type;
    /**
     * For headers this is the section title; for items it is the section element.
     */
    private Object object;

    public SectionsAdapterItem(Section section, Type type, Object object) {
        this.section = section;
        this.type = type;
        this.object = object;
    }

    public Section getSection() {
        return section;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Turns the enum into the adapter's view type index. The default branch returns -1 only for an
     * enum value added without a case here.
     */
    public int getTypeIntValue(){
        switch (type) {
            case Header: {
                return HEADER_TYPE;
            }
            case Item:{
                return ITEM_TYPE;
            }
            default: {
                return -1;
            }
        }
    }
}
