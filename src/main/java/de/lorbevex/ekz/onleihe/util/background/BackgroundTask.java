package de.lorbevex.ekz.onleihe.util.background;

import org.a.a.e;

@SuppressWarnings("unused")
public abstract class BackgroundTask<D, R> implements org.a.a.a_2<D, R> {

    /**
     * Every subclass returns e.BACKGROUND here.
     */
    @Override
    public e Xl() {
        return e.BACKGROUND;
    }
}
