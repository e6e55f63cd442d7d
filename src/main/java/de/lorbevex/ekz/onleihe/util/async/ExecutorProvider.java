package de.lorbevex.ekz.onleihe.util.async;

/**
 * Hands out the token that background calls without an owner run under: it is never cancelled.
 */
public class ExecutorProvider {

    private static final ExecutorProvider instance = new ExecutorProvider();

    public static ExecutorProvider getInstance() {
        return instance;
    }

    public CancelToken getExecutor() {
        return CancelToken.NONE;
    }
}
