package com.ixvadex.carshare.model;

import java.util.List;

/**
 * Holds an optional list of messages; length() reports 0 when no list is set. getMessageAt checks
 * only the upper bound before reading.
 */
public class MessageList {
    public MessageList() {}


    public MessageList(List<Message> messages){
        mMessages = messages;
    }

    List<Message> mMessages = null;

    public int length(){
        return mMessages!=null? mMessages.size(): 0;
    }

    public Message getMessageAt(int index) {
        if(index >= length()) {
            throw new IndexOutOfBoundsException();
        }
        return mMessages.get(index);
    }
}
