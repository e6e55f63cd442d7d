package de.lorbevex.ekz.onleihe.reader.rmsdk.async;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;

import java.util.ArrayList;

/**
 * A class for handling return values in callbacks of asynchronous functions
 * It is aimed for usage through callback handlers.
 * It is distincted into "return value" and "out parameters"
 */
public class AsyncResult {
    /**
     * Fixed at construction. Out params are added separately, in the order they arrive.
     */
    private final RMSDKWrapperCallbackParam mReturnValue;
    private ArrayList<RMSDKWrapperCallbackParam> mOutParams;
    public final int mTag;

    public AsyncResult(RMSDKWrapperCallbackParam ret, int tag) {
        this.mOutParams = new ArrayList<>();
        this.mReturnValue = ret;
        this.mTag = tag;
    }

    public RMSDKWrapperCallbackParam getReturnValue() {
        return mReturnValue;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by this result.
     */
    public ArrayList<RMSDKWrapperCallbackParam> getOutParams() {
        return mOutParams;
    }

    public void addOutParam(RMSDKWrapperCallbackParam p) {
        mOutParams.add(p);
    }
}
