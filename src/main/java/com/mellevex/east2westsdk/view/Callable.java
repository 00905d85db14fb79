/*
 * Lets a dialog or list hand one result object back to its caller.
 */
package com.mellevex.east2westsdk.view;

public interface Callable {
    void functionrun(Object param);
}
