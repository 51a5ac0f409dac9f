/*
 * Callback contract through which implementers receive each status change as a string.
 */
package com.nornenix.tech.Utilities;

public interface Friend_StatusManager {

    void onStatusChanged(String status);
}
