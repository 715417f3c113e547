/*
 * Holds a row's child views in fields, so getView stores them on the row's tag.
 */
package com.draberel.antiradarbasemodule.ui.adapter;

import android.view.View;
import android.widget.TextView;

class MessageViewHolder {
     public View avatar;
     public TextView name;
     public TextView messageBody;
}
