package com.norveren.care_android_sdk;

/**
 * This is a helper callback class to the Page2CFI function
 */
public abstract class Page2CFI_Callback
{
    /**
     * This function is called by the SDK once it had finished the calculation of the CFI that
     * corresponds with the page number.
     *
     * @param cfi The CFI, or null when the page could not be found
     */
    public abstract void Done(Care_CFI cfi);
}
