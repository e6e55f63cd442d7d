package de.lorbevex.ekz.onleihe.reader.utils;

/**
 * invoke does nothing here, so calls on a plain instance have no effect.
 */
public class MulticastDelegate {

    /**
     *
     * @param what the description of the message
     * @param arg1 argument  data
     * @param arg2 argument data
     * @param obj object data
     */
    public void invoke(int what, long arg1, Object arg2, Object obj){}
}
