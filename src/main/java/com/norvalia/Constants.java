package com.norvalia;

import java.util.ArrayList;

/**
 * App-wide state of the session: the money transfer type, the member's type and RT level, and
 * the home grid's functions.
 */
public class Constants {
    public static String SPTP = "";
    public static int membertype = 0;
    public static int rtlevel = 0;
    public static ArrayList<String> finalArray = null;
}
