/*
 * Feeds a list of messages to a list view. Each row shows the sender, time, subject and the
 * content stripped to plain text. Messages whose status is Received are drawn bold and show an
 * unread icon. Tapping a row opens MessageActivity for that message, and every row is registered
 * for the activity's context menu.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvaro.business.messaging.Message;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.messaging.MessageStatus;

import org.jsoup.Jsoup;

import java.util.List;

public class MessageListAdapter extends BaseAdapter
{
    private List<Message> messages;
    private Activity activity;

    public MessageListAdapter(Activity activity, List<Message> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return this.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order rather than message identity.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is. Every field, style, listener and icon is set below, so
        // nothing is left over from the row's previous message.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_item_message, null);
        }

        final Message message = this.messages.get(position);

        ((TextView)convertView.findViewById(R.id.message_item_sender)).setText(message.getSender());
        ((TextView)convertView.findViewById(R.id.message_item_datetime)).setText(message.getDateTime());
        ((TextView)convertView.findViewById(R.id.message_item_subject)).setText(message.getSubject());
        ((TextView)convertView.findViewById(R.id.message_item_content)).setText(stripHtml(message.getContent()));

        ((TextView)convertView.findViewById(R.id.message_item_sender)).setTypeface(null, message.getStatus().equals(MessageStatus.Received) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView)convertView.findViewById(R.id.message_item_datetime)).setTypeface(null, message.getStatus().equals(MessageStatus.Received) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView)convertView.findViewById(R.id.message_item_subject)).setTypeface(null, message.getStatus().equals(MessageStatus.Received) ? Typeface.BOLD : Typeface.NORMAL);

        // INVISIBLE rather than GONE keeps the icon's space, so read and unread rows line up.
        convertView.findViewById(R.id.unread_message_icon).setVisibility(message.getStatus().equals(MessageStatus.Received) ? View.VISIBLE : View.INVISIBLE);

        // Set on every bind, so a recycled row opens the message it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, MessageActivity.class);
                // The id is sent as a string under "MessageId".
                intent.putExtra("MessageId", message.getId().toString());
                activity.startActivity(intent);
            }
        });

        activity.registerForContextMenu(convertView);
        return convertView;
    }

    /**
     * Any parse failure is logged as a warning and gives empty text, so one bad message cannot
     * break the list.
     */
    private String stripHtml(String htmlContent)
    {
        String plainText;
        try
        {
            plainText = Jsoup.parse(htmlContent).text();
        }
        catch (Exception ex)
        {
            Logger.log(LogLevel.Warning, ex);
            plainText = "";
        }

        return plainText;
    }
}
