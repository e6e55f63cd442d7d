package de.lorbevex.ekz.onleihe.util.background;

import org.a.a.d;
import org.a.a.e;

@SuppressWarnings("unused")
public abstract class BackgroundJob<D> implements d<D> {

    /**
     * Every subclass returns e.BACKGROUND here.
     */
    @Override
    public e Xl() {
        return e.BACKGROUND;
    }
}
