/*
 * Joins its elements into one string, adding the separator after every element including the last.
 * For example [a, b] with ", " gives "a, b, ", and an empty list gives "".
 */
package com.evrelio.nativeapp.tdiflipbook.utils;

import java.util.ArrayList;

/**
 * Used to convert an ArrayList of strings into one big string with a separating string
 * appended after every element.
 */

public class JoinableArrayList extends ArrayList<String> {

    public String stringWithSeperatingString(String commaFullString) {
        String returnStr = "";
        for (String part : this) {
            returnStr = returnStr + part + commaFullString;
        }
        return returnStr;
    }
}
