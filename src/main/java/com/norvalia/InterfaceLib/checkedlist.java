package com.norvalia.InterfaceLib;

import java.util.ArrayList;

/**
 * Receives the values of every checked bill amount after each change.
 */
public interface checkedlist {
    void run(ArrayList<String> selected);
}
