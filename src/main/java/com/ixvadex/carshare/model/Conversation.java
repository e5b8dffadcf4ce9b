/*
 * Wraps one Parse conversation record between a car owner and a renter and keeps its messages in a
 * local SQLite table through cupboard. The static start methods find the conversation for a car,
 * renter and owner, or create it. startRefreshMessages fetches only messages newer than the latest
 * stored one, skips any already stored by objectId, and inserts the rest. getMessages then reads
 * them back in time order. Listeners are told about new messages and about refresh start and end.
 * Auto-refresh reschedules itself on a main-thread Handler until stopRefreshMessages is called.
 * Every operation reads the Parse client from the shared session, so it must have been created at
 * login.
 */
package com.ixvadex.carshare.model;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.ixvadex.carshare.model.MessageDbHelper.DBMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class Conversation {
    private ParseObject mObject;

    public Conversation(ParseObject obj) {
        mObject = obj;
    }

    public String getCarId() {
        return mObject.getString("carId");
    }

    public String getCarPhotoUrl() {
        return mObject.getString("carPhotoUrl");
    }
    public String getCarTitle() {
        return mObject.getString("carTitle");
    }

    public String getConversationId() {
        return mObject.getString("conversationId");
    }

    public String getObjectId() {
        return mObject.getObjectId();
    }

    public String getOwnerFacebookId() {
        return mObject.getString("ownerFacebookId");
    }

    /**
     * Returns the other party's name: if the logged-in user's id equals the owner id, it returns
     * the renter's name, otherwise the owner's. It requires a logged-in user.
     */
    public String getOpponentFullName() {
        String currentUserId = CarShareSession.sharedSession().getLoginUser().getUserId();

        String fullName;
        if (currentUserId.equals(getOwnerUserId())) {
            fullName = getRenterFullName();
        } else {
            fullName = getOwnerFullName();
        }
        return fullName;
    }

    public String getOwnerFullName() {
        return mObject.getString("ownerFullName");
    }

    public String getOwnerUserId() {
        return mObject.getString("ownerUserId");
    }

    public String getRenterFacebookId() {
        return mObject.getString("renterFacebookId");
    }

    public String getRenterFullName() {
        return mObject.getString("renterFullName");
    }
    public String getRenterUserId() {
        return mObject.getString("renterUserId");
    }

    /**
     * Returns null when no lastMessage pointer is set on the record.
     */
    public String getLastMessage() {
        ParseObject lastMessage = mObject.getParseObject("lastMessage");
        return  lastMessage!=null?lastMessage.getString("text"): null;
    }

    /**
     * With no photo URL, any pending load for the view is cancelled, so a reused view does not
     * later receive another car's image.
     */
    public void configureCarImageView(Activity activity, ImageView imageView, Car.ImageSize size) {
        String imageURL = getCarPhotoUrl();
        Log.d("URL: Cars list", imageURL!=null?imageURL:"");
        if (imageURL != null) {
            ImageLoader.getInstance().
                    displayImage(imageURL, imageView);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }
    }

    /**
     * Always shows the renter's name, unlike getOpponentFullName.
     */
    public void configureNameTextView(TextView textView) {
        textView.setText(getRenterFullName());
    }
    /**
     * The logged-in user is treated as the renter. The lookup key is the car id, renter id and
     * owner id, all passed as strings. An empty result creates a new conversation filled with the
     * car's title, first hero thumbnail, owner name and Facebook id, and the renter's name and
     * Facebook id. Otherwise the first match is reused.
     */
    public static void startConversationOnCar(final Car car, final OnObjectLoaded<Conversation> onLoaded) {
        final ParseClient parseClient = CarShareSession.sharedSession().getParseClient();
        String renterUserId = CarShareSession.sharedSession().getLoginUser().getUserId();
        String renterFullName = CarShareSession.sharedSession().getLoginUser().getFullName();
        String renterFacebookId = CarShareSession.sharedSession().getLoginUser().getFacebookId();
        parseClient.getConversation(String.valueOf(car.getCarId()), renterUserId, String.valueOf(car.getOwnerUserId()),
                new FindCallback() {
                    @Override
                    public void done(List list, ParseException e) {
                        if (list != null) {
                            if (list.size() == 0) {
                                parseClient.createConversation(String.valueOf(car.getCarId()), renterUserId,
                                        String.valueOf(car.getOwnerUserId()),
                                        car.getTitle(), car.getFirstHeroPhotoThumbnail(), car.getOwnerName(), car.getOwnerFacebookId(), renterFullName, renterFacebookId,
                                        new GetCallback() {
                                            @Override
                                            public void done(ParseObject parseObject, ParseException e) {
                                                if (e == null) {
                                                    Conversation conversation = new Conversation(parseObject);
                                                    onLoaded.done(conversation, null);
                                                } else {
                                                    onLoaded.done(null, e.getLocalizedMessage());
                                                }
                                            }
                                        }
                                );
                            } else {
                                Conversation conversation = new Conversation((ParseObject) list.get(0));
                                onLoaded.done(conversation, null);
                            }
                        } else {
                            // A null list is treated as failure, and the message is taken from the
                            // exception.
                            onLoaded.done(null, e.getLocalizedMessage());
                        }
                    }
                });
    }
    /**
     * Same find-or-create flow as startConversationOnCar, but the renter comes from the booking
     * rather than the logged-in user, so the owner side can open the booking renter's
     * conversation.
     */
    public static void startConversationOnBooking(final Booking booking, final OnObjectLoaded<Conversation> onLoaded) {
        final ParseClient parseClient = CarShareSession.sharedSession().getParseClient();
        final String renterUserId = String.valueOf(booking.getRenterId());
        final String renterFullName = booking.getRenterFullName();
        final String renterFacebookId = booking.getRenterFacebookId();
        final Car car = booking.getCar();
        parseClient.getConversation(String.valueOf(car.getCarId()), renterUserId, String.valueOf(car.getOwnerUserId()),
                new FindCallback() {
                    @Override
                    public void done(List list, ParseException e) {
                        if (list != null) {
                            if (list.size() == 0) {
                                parseClient.createConversation(String.valueOf(car.getCarId()), renterUserId,
                                        String.valueOf(car.getOwnerUserId()),
                                        car.getTitle(), car.getFirstHeroPhotoThumbnail(), car.getOwnerName(), car.getOwnerFacebookId(), renterFullName, renterFacebookId,
                                        new GetCallback() {
                                            @Override
                                            public void done(ParseObject parseObject, ParseException e) {
                                                if (e == null) {
                                                    Conversation conversation = new Conversation(parseObject);
                                                    onLoaded.done(conversation, null);
                                                } else {
                                                    onLoaded.done(null, e.getLocalizedMessage());
                                                }
                                            }
                                        }
                                );
                            } else {
                                Conversation conversation = new Conversation((ParseObject) list.get(0));
                                onLoaded.done(conversation, null);
                            }
                        } else {
                            onLoaded.done(null, e.getLocalizedMessage());
                        }
                    }
                });
    }


    public abstract static class OnObjectLoaded<T> {
        public abstract void done(T object, String message);
    }
    public abstract static class OnPostMessageResult {
        public abstract void done(boolean success, String message);
    }

    /**
     * The text is trimmed before sending. On success the new message is written to the local table
     * straight away, so getMessages shows it before the next refresh. Listeners are not notified
     * here.
     */
    public void postMessage(String text, final OnPostMessageResult callback) {
        final ParseClient parseClient = CarShareSession.sharedSession().getParseClient();
        parseClient.createMessage(mObject, text.trim(), new GetCallback() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    List<DBMessage> messageList = new ArrayList<DBMessage>();
                    convertParseMessageToDBRecord(parseClient, parseObject, messageList);
                    cupboard().withDatabase(parseClient.getDb()).put(messageList);
                    callback.done(true, null);
                } else {
                    callback.done(false, e.getLocalizedMessage());
                }
            }
        });
    }


    /**
     * Reads only the local table, oldest first. The caller owns the returned cursor and must close
     * it.
     */
    public Cursor getMessages() {
        ParseClient parseClient = CarShareSession.sharedSession().getParseClient();
        Cursor cursor =
                cupboard().withDatabase(parseClient.getDb()).query(DBMessage.class)
                        .withSelection("conversationId = ?", getConversationId())
                        .orderBy("createdAt")
                        .getCursor();
        return cursor;
    }

    /**
     * Finds the newest stored createdAt with a descending order and a limit of 1. It returns null
     * when nothing is stored, and that null is passed as the since-date to the fetch.
     */
    public Date getLastMessageTime() {
        ParseClient parseClient = CarShareSession.sharedSession().getParseClient();
        DBMessage lastMessage =
                cupboard().withDatabase(parseClient.getDb()).query(DBMessage.class)
                        .withSelection("conversationId = ?", getConversationId())
                        .orderBy("createdAt desc")
                        .limit(1)
                        .get();
        return lastMessage==null? null: lastMessage.createdAt;
    }

    public interface ConversationListener {
        void onConversationChange(Conversation conv);
        void onConversationRefreshStateChange(Conversation conv, boolean refreshing);
    }

    private ArrayList<ConversationListener> mListeners = new ArrayList<ConversationListener>();
    public void addListener(ConversationListener listener) {
        mListeners.add(listener);
    }
    public void removeListener(ConversationListener listener) {
        mListeners.remove(listener);
    }
    public  void notifyChanges() {
        // Iterates over a copy, so a listener can add or remove itself during the callback without
        // a ConcurrentModificationException.
        List<ConversationListener> listeners = new ArrayList<ConversationListener>(mListeners);
        for(ConversationListener listener: listeners) {
            listener.onConversationChange(this);
        }
    }

    public void notifyRefresh(boolean refreshing) {
        List<ConversationListener> listeners = new ArrayList<ConversationListener>(mListeners);
        for(ConversationListener listener: listeners) {
            listener.onConversationRefreshStateChange(this, refreshing);
        }
    }

    // Adds the message to the list unless it is already stored locally
    private void convertParseMessageToDBRecord(ParseClient parseClient, ParseObject parseMessage, List<DBMessage> list) {
        // The duplicate check looks only at the database, not at entries already added to list.
        // The sender id comes from the user's "userId" field and the name from its "fullName"
        // field. conversationId is taken from this conversation, not from the message.
        Log.d("carshare", "  loaded: message id " + parseMessage.getObjectId());
        DBMessage dup = cupboard().withDatabase(parseClient.getDb()).query(DBMessage.class).withSelection("objectId = ?", parseMessage.getObjectId()).get();
        if (dup == null) {
            DBMessage newMessage = new DBMessage();
            newMessage.objectId = parseMessage.getObjectId();
            newMessage.text = parseMessage.getString("text");
            newMessage.userId = parseMessage.getParseUser("user").getInt("userId");
            newMessage.userName = parseMessage.getParseObject("user").getString("fullName");
            newMessage.createdAt = parseMessage.getCreatedAt();
            newMessage.conversationId = getConversationId();
            ParseFile imgFile = parseMessage.getParseFile("image");
            if (imgFile != null) {
                newMessage.imageUrl = imgFile.getUrl();
            }
            list.add(newMessage);
        }
    }
    /**
     * Auto-refresh settings; they are set by startRefreshMessages and cleared by
     * stopRefreshMessages.
     */
    boolean     mAutoRefresh;
    int         mAutoRefreshInterval;
    /**
     * Bound to the main looper, so scheduled refreshes run on the main thread.
     */
    Handler     mHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-enters startRefreshMessages with the saved interval only while mAutoRefresh is still
     * true.
     */
    Runnable mRefreshHandler = new Runnable() {
        @Override
        public void run() {
            if (mAutoRefresh) {
                startRefreshMessages(mAutoRefreshInterval);
            }
        }
    };
    /**
     * Pending callbacks are removed first, so there is never more than one scheduled refresh. For
     * example, an interval of 5 fetches now and, after a successful fetch, again in 5000 ms. An
     * interval of 0 turns auto-refresh on but schedules nothing. A negative interval fetches once
     * and keeps the earlier settings.
     */
    public void startRefreshMessages(final int refreshInterval) {
        mHandler.removeCallbacks(mRefreshHandler);
        if (refreshInterval >= 0) {
            mAutoRefresh = true;
            mAutoRefreshInterval = refreshInterval;
        }
        final ParseClient parseClient = CarShareSession.sharedSession().getParseClient();
        Date lastMessageDate = getLastMessageTime();
        notifyRefresh(true);
        parseClient.getMessages(mObject, lastMessageDate, null, new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> messages, ParseException e) {
                if (e == null) {
                    Log.d("carshare", "Parse messages loaded: " + messages.size());
                    List<DBMessage> list = new ArrayList<DBMessage>();
                    for(ParseObject parseMessage: messages) {
                        convertParseMessageToDBRecord(parseClient, parseMessage, list);
                    }
                    // Listeners hear of a change only when at least one new row was inserted.
                    if(list.size() > 0) {
                        cupboard().withDatabase(parseClient.getDb()).put(list);
                        notifyChanges();
                    }

                    // The next run is scheduled only after a successful fetch, converting seconds
                    // to milliseconds; after an error, auto-refresh does not continue until it is
                    // started again.
                    if (mAutoRefresh && mAutoRefreshInterval > 0) {
                        Log.d("carshare", "Refresh scheduled in " + mAutoRefreshInterval + "s");
                        mHandler.postDelayed(mRefreshHandler, mAutoRefreshInterval * 1000);
                    }
                    notifyRefresh(false);
                } else {
                    Log.e("carshare", "Error: unable to load messages from parse: " + e.getLocalizedMessage());
                    notifyRefresh(false);
                }
            }
        });
        Log.d("carshare", "Start fetching messages");
    }

    /**
     * A fetch already in flight still completes and stores its messages, but it will not
     * reschedule because mAutoRefresh is now false.
     */
    public void stopRefreshMessages() {
        mAutoRefresh = false;
        mHandler.removeCallbacks(mRefreshHandler);
        Log.d("carshare", "Refresh stopped");
    }
}
