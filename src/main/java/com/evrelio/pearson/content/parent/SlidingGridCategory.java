/*
 * Keeps a single name string, set through its setter; this class has no getter for it.
 */
package com.evrelio.pearson.content.parent;

/**
 * A named group of the parent app's sliding grid.
 */
public class SlidingGridCategory {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
