/*
 * Declares an empty public class with no fields or methods.
 */
package com.gmail.sikambr.alarmius;

public class LogManager {
}
