/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no package registry serves
 * here. Only the values this app uses; the stand-in runs requests in the order they come.
 */
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    /**
     * The library also defines IMMEDIATE.
     */
    HIGH
}
