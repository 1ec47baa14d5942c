/*
 * Looks up one message by the UUID in its "MessageId" extra and shows its sender, time, subject
 * and body, with the body's HTML reduced to plain text. It closes at once when the store has no
 * such message, and otherwise marks the message read in the background.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.renvaro.business.messaging.Message;
import com.renvaro.business.messaging.MessageStore;
import com.renvaro.selfservice.ongo.R;

import org.jsoup.Jsoup;

import java.util.UUID;

/**
 * Shows the message named by the "MessageId" extra and marks it read.
 */
public class MessageActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // The extra must hold a UUID string for UUID.fromString to parse.
        final Message message = MessageStore.Instance.getMessage(UUID.fromString(getIntent().getStringExtra("MessageId")));
        // A message that is no longer in the store closes the screen without showing anything.
        if (message == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.message_sender)).setText(message.getSender());
        ((TextView) findViewById(R.id.message_datetime)).setText(message.getDateTime());
        ((TextView) findViewById(R.id.message_subject)).setText(message.getSubject());
        ((TextView) findViewById(R.id.message_content)).setText(Jsoup.parse(message.getContent()).text());

        // The message is marked read off the UI thread, after its content is on screen.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MessageStore.Instance.markRead(message.getId());
                return null;
            }
        }.execute();
    }
}
