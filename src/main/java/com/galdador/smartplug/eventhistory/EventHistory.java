/*
 * Plain holder for one device event shown in the history list.
 */
package com.galdador.smartplug.eventhistory;

/**
 * Event history information
 */
class EventHistory {
    String deviceName;
    String action;
    String userName;
    String dateTime;
    long timestamp;
}
