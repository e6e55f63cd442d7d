/*
 * Mutable tree node holding name, spine index, position and child chapters.
 */
package com.norveren.care_android_sdk;

import java.util.ArrayList;

public class Care_Chapter {
    public String name;
    public int spine_index;
    public Care_Position position;
    public ArrayList<Care_Chapter> children;
}
