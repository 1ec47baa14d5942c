/*
 * Robolectric UI tests of the message list against a StandIn server that is started for each test
 * and then signed into. openList() reaches the list through the viewer's menu and waits until two
 * rows are shown. The tests then check unread styling, that opening a message marks it read, and
 * deletion through the context menu, including when a refresh lands while that menu is open. They
 * also check that a message queued on the server is fetched once its notification arrives.
 * statusOnStandIn asks the server directly, so the asserts check the server's state rather than
 * only the local store.
 */
package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaro.business.messaging.Message;
import com.renvaro.business.messaging.MessageStore;
import com.renvaro.business.request.FetchMessages;
import com.renvaro.business.request.RequestManager;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.messaging.MessageStatus;
import com.renvaro.testing.Screens;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Started in setUp and ended in tearDown, so each test has its own server, and SignIn always
     * runs after the server is up.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        SignIn.as("alice", "Field2024");
    }

    @After
    public void tearDown() {
        standIn.end();
    }

    /**
     * Asserts that the menu click was handled, then starts the list with the intent the viewer
     * fired, so any extras are passed on. The wait for two children means every test assumes the
     * user starts with exactly two messages: an unread one at position 0 and a read one at
     * position 1.
     */
    private MessageListActivity openList() {
        ViewerActivity viewer = Screens.start(ViewerActivity.class);
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_messages));
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        MessageListActivity list = Screens.start(MessageListActivity.class, open);
        SignIn.waitFor(() -> list.getListView().getChildCount() == 2);
        return list;
    }

    /**
     * Builds the row from the adapter with no convertView instead of reading the on-screen child,
     * so the row reflects the adapter's data at the moment of the call.
     */
    private View row(MessageListActivity list, int position) {
        ListView view = list.getListView();
        return view.getAdapter().getView(position, null, view);
    }

    /**
     * A null typeface counts as not bold, and only the plain BOLD style counts, so BOLD_ITALIC
     * would also read as false.
     */
    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.message_item_subject)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /**
     * The result is read straight after execute, so this relies on execute finishing the fetch
     * before it returns. The first, and only, message for the id gives the status.
     */
    private static MessageStatus statusOnStandIn(UUID id) {
        FetchMessages fetch = new FetchMessages(Collections.singletonList(id));
        RequestManager.Instance.execute(fetch);
        return fetch.getMessages().get(0).getStatus();
    }

    @Test
    public void listShowsTheUsersMessagesAndOpeningOneShowsItAndMarksItRead() {
        MessageListActivity list = openList();
        View unread = row(list, 0);
        assertEquals("New inspection round", ((TextView) unread.findViewById(R.id.message_item_subject)).getText().toString());
        assertTrue(bold(unread));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.unread_message_icon).getVisibility());
        assertFalse(bold(row(list, 1)));

        unread.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        MessageActivity message = Screens.start(MessageActivity.class, intent);
        assertEquals("Please finish the Mill Lane inspection by Friday.",
                ((TextView) message.findViewById(R.id.message_content)).getText().toString());

        // The MessageId extra is the message id as a UUID string.
        UUID id = UUID.fromString(intent.getStringExtra("MessageId"));
        SignIn.waitFor(() -> statusOnStandIn(id) == MessageStatus.Read);
        // Idling the main looper runs any UI updates posted after the read status changed; without
        // it, row 0 could still be bold.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bold(row(list, 0)));
    }

    @Test
    public void deletingThroughTheContextMenuRemovesTheMessageHereAndOnTheStandIn() {
        MessageListActivity list = openList();
        // The id is taken before the delete, because the row at position 1 is gone afterwards.
        UUID id = ((Message) list.getListAdapter().getItem(1)).getId();

        list.getListView().getChildAt(1).performLongClick();
        // Entry 0 of the context menu dialog is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);

        SignIn.waitFor(() -> statusOnStandIn(id) == MessageStatus.Deleted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals(1, MessageStore.Instance.getMessages().size());
    }

    @Test
    public void aRefreshWhileTheContextMenuIsOpenStillDeletesThePressedMessage() {
        MessageListActivity list = openList();
        UUID id = ((Message) list.getListAdapter().getItem(1)).getId();

        list.getListView().getChildAt(1).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The menu list is captured before a third message is queued and the store refreshed. The
        // looper is idled so the list reloads while the menu is still open, and clicking the stale
        // menu must still delete the message first pressed, found by the id captured earlier.
        standIn.admin("queueMessage", "user", "alice", "subject", "Road closed", "content", "<p>Use the bypass.</p>");
        MessageStore.Instance.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        menu.performItemClick(null, 0, 0);

        SignIn.waitFor(() -> statusOnStandIn(id) == MessageStatus.Deleted);
    }

    @Test
    public void aMessageQueuedOnTheStandInIsFetchedWhenItsNotificationArrives() {
        // No refresh is called here, so the third message can only arrive through the notification
        // path; it is expected first in the store, with status Received.
        standIn.admin("queueMessage", "user", "alice", "sender", "Dispatch", "subject", "Road closed", "content", "<p>Use the bypass.</p>");

        SignIn.waitFor(() -> MessageStore.Instance.getMessages().size() == 3);
        Message message = MessageStore.Instance.getMessages().get(0);
        assertEquals("Road closed", message.getSubject());
        assertEquals(MessageStatus.Received, message.getStatus());
    }
}
