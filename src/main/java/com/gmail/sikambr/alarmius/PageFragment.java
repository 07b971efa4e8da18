/*
 * Contract with one onNewDay callback for implementing pages to provide.
 */
package com.gmail.sikambr.alarmius;

public interface PageFragment {

    public abstract void onNewDay();

}
