package com.norvalia.InterfaceLib;

import com.norvalia.BeansLib.MemebrListGeSe;

import java.util.ArrayList;

/**
 * Receives the member list once it is fetched.
 */
public interface MemberListCallback {
    void run(ArrayList<MemebrListGeSe> arrayList);
}
