/*
 * An empty public class with no fields or methods.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

public class SearchActivity_New {
}
