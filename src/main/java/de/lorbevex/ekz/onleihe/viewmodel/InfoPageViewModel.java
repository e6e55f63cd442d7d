/*
 * Contract for a view model exposing info text and type, plus start and pause.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

public interface InfoPageViewModel extends StateProvider, Lifecycle, Loadable {
    String getInfoText();

    int getInfoType();

    @Override
    void start();

    @Override
    void pause();
}
