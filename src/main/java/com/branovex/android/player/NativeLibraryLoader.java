package com.branovex.android.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for loading native libraries needed by the player.
 */
public class NativeLibraryLoader {

    private static final String TAG = "h";

    /**
     * The list starts with this entry, so it is always loaded before any registered library.
     */
    private static final List<String> defaultLibraries = Collections.singletonList("gnustl_shared");

    private static final List<String> libraries;

    private static final List<PostLoadAction> postLoadActions;

    private static boolean loaded;

    // whether load() loads the libraries at all
    public static boolean loadEnabled;

    static {
        libraries = new ArrayList<>(defaultLibraries);
        postLoadActions = new ArrayList<>();
        loaded = false;
        loadEnabled = true;
    }

    private NativeLibraryLoader() {
    }

    /**
     *
     * Registers a new library that should be loaded by {@link #load()}.
     *
     * @param library a library name that can be loaded with {@link System#loadLibrary(String)}
     */
    public static void registerLibrary(String library) {
        Log.d(TAG, "Registering library:" + library);
        // Registering after load() only logs a warning. The name is still added, but load() never
        // runs again, so it stays unloaded.
        if(loaded && !libraries.contains(library)){
            Log.w(TAG, "Libraries are already loaded, unable to add " + library);
        }
        if(!libraries.contains(library)) {
            libraries.add(library);
        }
    }

    /**
     * Loads all libraries that were previously registered with {@link #registerLibrary(String)}
     * and then executes the post load actions. This is done only once.
     */
    public static void load(){
        // With loadEnabled false nothing happens and loaded stays false, so a later call can still
        // load. If loadLibrary throws, loaded stays false and the post-load actions do not run.
        if(!loaded && loadEnabled) {
            // Iterates a copy, so the list can change during loading without a
            // ConcurrentModificationException.
            for (String library : new ArrayList<>(libraries)) {
                Log.d(TAG, "Loading library: " + library);
                System.loadLibrary(library);
            }
            // Set before the actions run, so an action that calls load() returns at once.
            loaded = true;
            for(PostLoadAction action : postLoadActions) {
                Log.d(TAG, "Executing post load action: " + action);
                action.execute();
            }
        }
    }

    public interface PostLoadAction {
        void execute();
    }
}
