/*
 * Holds one callback value as a long, double or object, tagged with a ValueType, and is also
 * passed to the wrapper calls as an out-parameter.
 */
package de.lorbevex.ekz.onleihe.reader.rmsdk;

import android.util.Log;

public class RMSDKWrapperCallbackParam {

    public long   longVal   = 0;
    public double doubleVal = 0.0;
    public Object objectVal = null;
    /**
     * Stays null after the no-argument constructor until setType runs, so every isX check returns
     * false.
     */
    private ValueType mType;
    
    enum ValueType {
        LONG(0),
        DOUBLE(1),
        STRING(2),
        OBJECT(3);
        
        private int   numVal;

        ValueType(int numVal) {
            this.numVal = numVal;
        }
    }
    
    public RMSDKWrapperCallbackParam(double val) {
        doubleVal = val;
        mType = ValueType.DOUBLE;
    }
    
    public RMSDKWrapperCallbackParam(long val) {
        longVal = val;
        mType = ValueType.LONG;
    }
    
    public RMSDKWrapperCallbackParam(Object val) {
        objectVal = val;
        mType = ValueType.OBJECT;
    }
    
    public RMSDKWrapperCallbackParam(String val) {
        objectVal = val;
        mType = ValueType.STRING;
    }
    
    public RMSDKWrapperCallbackParam() {
    }
    
    public void setType(int num)
    {
        // Indexes by ordinal: 0 LONG, 1 DOUBLE, 2 STRING, 3 OBJECT. Any other number throws
        // ArrayIndexOutOfBoundsException.
        mType = ValueType.values()[num];
    }
    
    public ValueType getType(){
        return mType;
    }
    
    public boolean isLong() {
        return mType == ValueType.LONG ? true : false;
    }
    
    public boolean isDouble() {
        return mType == ValueType.DOUBLE ? true : false;
    }
    
    public boolean isString() {
        return mType == ValueType.STRING ? true : false;
    }
    
    public boolean isObject() {
        return mType == ValueType.OBJECT ? true : false;
    }
    
    public String getStringVal() {
        String tmpStr = null;
        // A non-String objectVal throws ClassCastException, which is logged, so the method returns
        // null.
        try {
            tmpStr = (String)objectVal;
        } catch (Exception e) {
            Log.d("com.example.reader", "exception in getStringVal(): " + e.toString());
        }
        return tmpStr;
    }
    
    @Override
    public String toString() {
        // Ignores the tag. objectVal wins, then a nonzero longVal, else doubleVal, so a LONG
        // holding 0 prints as 0.000000.
        if (null != objectVal) {
            return objectVal.toString();
        }
        if (0 != longVal) {
            return String.format("%d", longVal);
        }
        return String.format("%f", doubleVal);
    }
}
