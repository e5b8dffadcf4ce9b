/*
 * Shows one conversation's messages as a chat list and sends new ones from the bottom input bar.
 * The conversation is either passed in directly or loaded through a notification (or through the
 * stored id after re-creation), and only then does conversationDidLoad set up the title, the list
 * and the send button. While the fragment listens, the conversation refreshes every
 * REFRESH_INTERVAL and its change callbacks swap a fresh messages cursor into the adapter. Sent
 * text appears at once as a dimmed pending row after the cursor rows, and it is dropped from that
 * list when the post succeeds.
 */
package com.ixvadex.carshare.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.CarShareNotification;
import com.ixvadex.carshare.model.Conversation;
import com.ixvadex.carshare.model.Message;
import com.ixvadex.carshare.model.PendingMessage;
import com.ixvadex.carshare.util.AlertDialogUtil;
import com.ixvadex.carshare.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class MessagesFragment extends MainActivityFragment implements
    Conversation.ConversationListener {

  /**
   * Holds messages that were posted but not yet confirmed. The adapter counts them after the
   * cursor rows and renders them from this list, and an entry is removed only when postMessage
   * reports success.
   */
  private ArrayList<Message> mPendingMessages = new ArrayList<Message>();

  /**
   * Refresh period handed to Conversation.startRefreshMessages whenever the fragment starts
   * listening.
   */
  public final static int REFRESH_INTERVAL = 5;
  private MessagesListAdapter mListAdapter;
  /**
   * Null until it is passed in or loaded, so most methods check it before use.
   */
  private Conversation mConversation;
  private View mRootView;
  private ListView mListView;
  private EditText mMessageEditText;
  private Button mSendButton;
  /**
   * Set when the fragment is opened from a notification or re-created from its arguments; it is
   * used only to fetch the conversation.
   */
  private CarShareNotification mNotification;

  /**
   * Both constructors store the conversation's object id in the arguments, where a fragment
   * re-created through the no-argument constructor finds it.
   */
  public MessagesFragment(Conversation conversation) {
    super();
    mConversation = conversation;
    Bundle args = new Bundle();
    args.putString("conversation_id",
        conversation.getObjectId());
    setArguments(args);
  }

  /**
   * Keeps the notification so that onCreateView loads the conversation from it.
   */
  public MessagesFragment(CarShareNotification notification) {
    super();
    mNotification = notification;
    Bundle args = new Bundle();
    args.putString("conversation_id", notification.getConversationObjectId());
    setArguments(args);
  }

  /**
   * Used on re-creation; onCreateView then rebuilds a notification from the stored conversation
   * id.
   */
  public MessagesFragment() {
    super();
  }

  /**
   * Opens a PhotoFragment with the drawable already shown in a message bubble.
   */
  private void showPhoto(Drawable drawable) {
    PhotoFragment fragment = new PhotoFragment(drawable);
    getMainActivity().showFragment(fragment);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    setHasOptionsMenu(true);

    mRootView = inflater.inflate(R.layout.messages_fragment, container, false);

    if (mConversation == null && mNotification == null && getArguments() != null) {
      // Re-created: the conversation is loaded again by its object id, as a notification's is.
      mNotification = new CarShareNotification(null, new JSONObject(
          Collections.singletonMap("conversationId", getArguments().getString("conversation_id"))));
    }
    // There are three cases: a conversation at hand is bound at once, a notification loads it
    // asynchronously, and with neither an error dialog with a null message is shown.
    if (mConversation != null) {
      conversationDidLoad();
    } else if (mNotification != null) {
      // The input bar stays hidden while loading; sendButtonDidTap also returns early while
      // mConversation is null.
      mRootView.findViewById(R.id.inputBottomBar).setVisibility(View.GONE);
      startLoading();
      mNotification.getConversation(new CarShareNotification.OnLoaded() {

        @Override
        public void done(Conversation result, String errorMessage) {
          // A result that arrives after the fragment is detached is dropped, because getActivity
          // would no longer give a usable activity.
          if (isAdded()) {
            stopLoading();
            if (errorMessage != null) {
              AlertDialogUtil.showAlertDialog(getActivity(),
                  "Oops, something went wrong", errorMessage);
              return;
            }
          } else {
            return;
          }

          // The bar reappears even when result is null, but in that case conversationDidLoad does
          // not run and the send button gets no click listener.
          mRootView.findViewById(R.id.inputBottomBar).setVisibility(
              View.VISIBLE);

          if (result != null) {
            mConversation = result;
            conversationDidLoad();
            // Registration happens here because onResume ran before the conversation existed and
            // found mConversation null.
            mConversation.addListener(MessagesFragment.this);
            mConversation.startRefreshMessages(REFRESH_INTERVAL);
          }
        }

      });
    } else {
      AlertDialogUtil.showAlertDialog(getActivity(),
          "Oops, something went wrong", (String) null);
    }

    return mRootView;
  }

  /**
   * Requires mConversation to be non-null and mRootView to be inflated; it builds the adapter over
   * the conversation's messages cursor and wires the send button.
   */
  private void conversationDidLoad() {
    getActivity().getActionBar().setTitle(mConversation.getOpponentFullName());
    getActivity().getActionBar().setSubtitle(mConversation.getCarTitle());
    Cursor cursor = mConversation.getMessages();
    mListAdapter = new MessagesListAdapter(getMainActivity(), cursor, true);
    mListView = (ListView) mRootView.findViewById(R.id.listView);
    mListView.setDivider(null);
    mListView.setAdapter(mListAdapter);
    mListView.setEmptyView(mRootView.findViewById(R.id.emptyListView));
    // Scrolls to the last row, and the count includes pending messages: for example, 10 cursor
    // rows and 2 pending give position 11.
    mListView.setSelection(mListAdapter.getCount() - 1);
    mMessageEditText = (EditText) mRootView.findViewById(R.id.messageEditText);

    mSendButton = (Button) mRootView.findViewById(R.id.sendButton);
    mSendButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        sendButtonDidTap();
      }

    });
  }

  /**
   * Sends optimistically: the text is shown as a pending row first and then posted.
   */
  public void sendButtonDidTap() {
    if (mConversation == null) {
      return;
    }
    // Empty text is ignored, but whitespace-only text is still sent.
    if (mMessageEditText.getText().length() == 0) {
      return;
    }
    final String text = mMessageEditText.getText().toString();
    final PendingMessage newMessage = new PendingMessage(text);
    // The message is added before posting so it shows right away, and getCount grows by one.
    mPendingMessages.add(newMessage);
    mListAdapter.notifyDataSetChanged();
    mListView.setSelection(mListAdapter.getCount() - 1);
    // The field is cleared before the result arrives; on failure the text is not restored and the
    // pending entry stays in the list.
    mMessageEditText.setText("");
    mConversation.postMessage(text, new Conversation.OnPostMessageResult() {

      @Override
      public void done(boolean isSuccessful, String errorMessage) {
        if (!isSuccessful) {
          if (isAdded()) {
            AlertDialogUtil.showAlertDialog(getActivity(),
                "Unable to send message", errorMessage);
          }
        } else {
          mPendingMessages.remove(newMessage);
          // Reloads the cursor so the confirmed message comes from the conversation's own rows in
          // place of the removed pending one.
          onConversationChange(mConversation);
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // This is null while the conversation is still loading from a notification; the load callback
    // registers instead.
    if (mConversation != null) {
      mConversation.addListener(this);
      mConversation.startRefreshMessages(REFRESH_INTERVAL);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mConversation != null) {
      mConversation.removeListener(this);
      mConversation.stopRefreshMessages();
    }
    // Hides the spinner, since refresh-state callbacks stop once the listener is removed.
    getActivity().setProgressBarIndeterminateVisibility(false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onConversationChange(Conversation conversation) {
    Log.d("carshare", "onConversationChange");
    // mListAdapter stays null until conversationDidLoad, so callbacks that arrive before setup or
    // after detachment are ignored; the cursor is read from mConversation, not from the argument.
    if (isAdded() && mListAdapter != null) {
      Cursor cursor = mConversation.getMessages();
      // CursorAdapter.swapCursor hands back the old cursor without closing it.
      mListAdapter.swapCursor(cursor);
    }
  }

  @Override
  public void onConversationRefreshStateChange(Conversation conversation,
      boolean isRefreshing) {
    if (isAdded()) {
      // Drives the activity's indeterminate progress spinner in the action bar.
      getActivity().setProgressBarIndeterminateVisibility(isRefreshing);
    }
  }

  /**
   * Its rows are the cursor's messages followed by mPendingMessages, and each row uses one of two
   * layouts chosen by sender.
   */
  private class MessagesListAdapter extends CursorAdapter {

    public MessagesListAdapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
    }

    public MessagesListAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
    }

    @Override
    public int getViewTypeCount() {
      // There is one type per MessageItemType, so the ListView recycles incoming and outgoing rows
      // separately.
      return MessageItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
      // This also works for positions past the cursor, by way of getMessageAtPosition.
      Message message = getMessageAtPosition(getCursor(), position);
      if (message.isCurrentUser()) {
        return MessageItemType.Outgoing.ordinal();
      } else {
        return MessageItemType.Incoming.ordinal();
      }
    }

    /**
     * Inflates the layout for the type and caches its child views in a ViewHolder tag, so
     * bindViewToMessage can skip the lookups.
     */
    public View createViewType(MessageItemType type, ViewGroup parent) {
      View view = null;
      LayoutInflater inflater = getActivity().getLayoutInflater();
      switch (type) {
      case Incoming:
        view = inflater.inflate(R.layout.message_list_item_incoming, parent,
            false);
        break;
      case Outgoing:
        view = inflater.inflate(R.layout.message_list_item_outgoing, parent,
            false);
        break;
      }
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.bubbleView = (ViewGroup) view.findViewById(R.id.bubbleView);
      viewHolder.textTextView = (TextView) view.findViewById(R.id.textTextView);
      viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
      viewHolder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
      viewHolder.indicatorImageView = (ImageView) view
          .findViewById(R.id.indicatorImageView);
      view.setTag(viewHolder);
      return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // The type is derived from the cursor's current position, which makes the layout choice
      // match getItemViewType.
      MessageItemType type = MessageItemType.values()[getItemViewType(cursor
          .getPosition())];
      return createViewType(type, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // bindView moves the cursor forward to peek at the next row and leaves it there;
      // CursorAdapter.getView moves it to each row's own position before binding.
      int currentPosition = cursor.getPosition();
      Message message = new Message(cursor);
      boolean isLastMessage = false;

      // A message ends a run when it is the last one or the next one is from another user
      if (!cursor.moveToPosition(currentPosition + 1)) {
        isLastMessage = true;
      }
      if (!isLastMessage) {
        Message nextMessage = new Message(cursor);
        // For example, with rows from A, A, B, the first A is not last, the second A is last, and
        // B is last because the cursor ends. Pending rows are not seen here.
        if (!nextMessage.getUserName().equals(message.getUserName())) {
          isLastMessage = true;
        }
      }
      bindViewToMessage(view, message, isLastMessage);
    }

    private void bindViewToMessage(View view, Message message,
        boolean isLastMessage) {
      final ViewHolder viewHolder = (ViewHolder) view.getTag();
      binder().bind(viewHolder.textTextView, message.getText());
      // Pending messages are drawn at 40% opacity.
      if (message.isPendingMessage()) {
        viewHolder.bubbleView.setAlpha(0.4f);
      } else {
        viewHolder.bubbleView.setAlpha(1.0f);
      }

      // An image message hides the text and the reverse; binding null clears any image left over
      // from a recycled row.
      if (message.getImageUrl() == null) {
        viewHolder.imageView.setVisibility(View.GONE);
        viewHolder.textTextView.setVisibility(View.VISIBLE);
        binder().bind(viewHolder.imageView, null);
      } else {
        viewHolder.imageView.setVisibility(View.VISIBLE);
        viewHolder.textTextView.setVisibility(View.GONE);
        binder().bind(viewHolder.imageView, message.getImageUrl());
      }

      // INVISIBLE keeps the indicator's space in the layout, while the time view uses GONE.
      viewHolder.indicatorImageView.setVisibility(isLastMessage ? View.VISIBLE
          : View.INVISIBLE);
      if (isLastMessage) {
        String msg = DateUtil.getRelativeTime(message.getCreatedAt());
        viewHolder.timeTextView.setText(msg);
        viewHolder.timeTextView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.timeTextView.setVisibility(View.GONE);
      }

      // The listener is set on every bind because the view may be recycled for another message.
      viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          showPhoto(viewHolder.imageView.getDrawable());
        }
      });
    }

    // Pending messages are shown after the messages from the cursor
    @Override
    public int getCount() {
      // For example, 8 cursor rows and 2 pending messages give 10.
      return super.getCount() + mPendingMessages.size();
    }

    /**
     * Positions past the cursor index into the pending list: with 8 rows, position 9 maps to
     * mPendingMessages index 1. The cursor position is restored so newView and bindView keep their
     * row.
     */
    public Message getMessageAtPosition(Cursor cursor, int position) {
      int currentPosition = cursor.getPosition();
      Message message = null;
      if (position >= super.getCount()) {
        int index = position - super.getCount();
        message = mPendingMessages.get(index);
      } else {
        cursor.moveToPosition(position);
        message = new Message(cursor);
        cursor.moveToPosition(currentPosition);
      }
      return message;
    }

    /**
     * Pending rows bypass CursorAdapter.getView, which cannot move its cursor past its rows. Each
     * one gets a fresh outgoing view bound with isLastMessage false, so it shows no time or
     * indicator.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View retView = null;
      if (position >= super.getCount()) {
        retView = createViewType(MessageItemType.Outgoing, parent);
        Message message = getMessageAtPosition(getCursor(), position);
        bindViewToMessage(retView, message, false);
      } else {
        retView = super.getView(position, convertView, parent);
      }
      return retView;
    }

  }

  static class ViewHolder {
    ViewGroup bubbleView;
    TextView textTextView;
    ImageView imageView;
    TextView timeTextView;
    ImageView indicatorImageView;

  }

  /**
   * The ordinals serve as the view type ids returned by getItemViewType.
   */
  enum MessageItemType {
    Incoming, Outgoing
  }
}
