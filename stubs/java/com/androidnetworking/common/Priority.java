package com.androidnetworking.common;

/**
 * Stand-in for the androidnetworking library, which is not served: request priorities.
 */
public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
