/*
 * A data-free object whose type alone carries meaning to whoever receives it.
 */
package com.veldavel.ozonerider.models;

public class MapReadyEvent{

    public MapReadyEvent() {
        super();
    }
}
