package com.renvaro.selfservice;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.renvaro.business.Refreshable;
import com.renvaro.business.messaging.Message;
import com.renvaro.business.messaging.MessageStore;
import com.renvaro.selfservice.ongo.R;

import java.util.UUID;

/**
 * The user's messages, brought up to date when the screen opens. A row opens the message; its
 * context menu deletes it. The list follows the message store's refreshes.
 */
public class MessageListActivity extends ListActivity implements Refreshable
{
    /**
     * The message whose context menu is open. It is set in onCreateContextMenu and read in
     * onContextItemSelected.
     */
    private Message menuMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Added here and removed in onDestroy, so store refreshes stop reaching the screen once it
        // is gone.
        MessageStore.Instance.addListener(this);
        // The refresh runs in the background. Until it ends, onResume shows what the store already
        // holds.
        new RefreshMessagesTask().execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        onRefresh();
    }

    @Override
    protected void onDestroy()
    {
        MessageStore.Instance.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRefresh()
    {
        // The store may call this from another thread. The adapter is rebuilt from the store's
        // current messages on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setListAdapter(new MessageListAdapter(MessageListActivity.this, MessageStore.Instance.getMessages()));
            }
        });
    }

    /**
     * The adapter registers each row. The row's message is kept while its menu is open, as a
     * refresh meanwhile may move the rows.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menuMessage = (Message) getListAdapter().getItem(getListView().getPositionForView(v));
        menu.add(R.string.message_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The delete runs off the UI thread on the message kept when the menu opened.
        new DeleteMessageTask().execute(menuMessage.getId());
        return true;
    }

    /**
     * Static, so the task holds no reference to the activity.
     */
    private static class RefreshMessagesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            MessageStore.Instance.refresh();
            return null;
        }
    }

    private static class DeleteMessageTask extends AsyncTask<UUID, Void, Void>
    {
        @Override
        protected Void doInBackground(UUID... ids)
        {
            MessageStore.Instance.delete(ids[0]);
            return null;
        }
    }
}
