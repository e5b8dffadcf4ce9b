/*
 * Stand-in for the Facebook SDK sign-in: a profile object read by property name.
 */
package com.facebook.model;

public interface GraphObject {
    /**
     * Null when the property is absent.
     */
    Object getProperty(String propertyName);
}
