/*
 * Backs a chat list of OmniMessage items that only grows, through add. Each row's layout is picked
 * by whether the current user sent the message. The text is rendered as HTML with tappable links,
 * and the other side's messages get a fixed sender label.
 */
package com.draberel.antiradarbasemodule.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.omnidesk.chat.OmniMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private static final String MESSAGE_FROM_DEVELOPERS = "Ответ разработчиков:";
    /**
     * Grows only through add, which notifies the view each time; nothing here removes messages.
     */
    List<OmniMessage> messages = new ArrayList<>();
    Context context;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public void add(OmniMessage message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View row = convertView;
        // A new holder and a freshly inflated row are made on every call; convertView is replaced
        // whatever it held.
        MessageViewHolder holder = new MessageViewHolder();
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OmniMessage message = messages.get(i);
        // The current user's layout has only a body, while the other layout also has a name field.
        // So the name is looked up and set only in the second branch.
        if (message.isBelongsToCurrentUser()) {
            row = inflater.inflate(R.layout.my_message, null);
            holder.messageBody = row.findViewById(R.id.message_body);
            row.setTag(holder);
        } else {
            row = inflater.inflate(R.layout.their_message, null);
            holder.name = row.findViewById(R.id.name);
            holder.messageBody = row.findViewById(R.id.message_body);
            row.setTag(holder);
            holder.name.setText(MESSAGE_FROM_DEVELOPERS);
        }
        // The text is parsed as HTML, so markup renders and anchors become spans.
        // LinkMovementMethod makes those links respond to taps.
        holder.messageBody.setText(Html.fromHtml(message.getText()));
        holder.messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        // Turning off clicking and focus on the body leaves row clicks to the list, while links
        // still work through the movement method.
        holder.messageBody.setClickable(false);
        holder.messageBody.setFocusable(false);

        return row;
    }
}
