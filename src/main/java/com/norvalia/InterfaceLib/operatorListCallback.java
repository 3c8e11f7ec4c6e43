package com.norvalia.InterfaceLib;

import com.norvalia.BeansLib.OperatorListGeSe;

import java.util.ArrayList;

/**
 * Receives the operator list once it is fetched and stored.
 */
public interface operatorListCallback {
    void run(ArrayList<OperatorListGeSe> arrayList);
}
