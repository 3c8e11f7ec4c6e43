package com.norvalia.InterfaceLib;

/**
 * Receives the result text of a web service call.
 */
public interface callback {
    void run(String result);
}
