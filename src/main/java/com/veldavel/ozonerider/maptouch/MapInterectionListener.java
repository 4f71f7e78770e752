/*
 * Callbacks signalling that a touch on the map has started and has ended.
 */
package com.veldavel.ozonerider.maptouch;

public interface MapInterectionListener {

    public void onStartInteraction();

    public void onEndInterection();

}
