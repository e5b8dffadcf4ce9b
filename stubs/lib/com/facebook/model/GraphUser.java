/*
 * Stand-in for the Facebook SDK sign-in: the signed-in user's profile.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
