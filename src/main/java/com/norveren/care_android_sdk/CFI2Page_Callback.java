package com.norveren.care_android_sdk;

/**
 * This is a helper callback class to the CFI2Page function
 */
public abstract class CFI2Page_Callback
{
    /**
     * This function is called by the SDK once it had finished the calculation of the page number
     * that corresponds with the CFI string.
     *
     * @param pagenumber The page number
     */
    public abstract void Done(int pagenumber);
}
