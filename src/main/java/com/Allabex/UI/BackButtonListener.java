package com.Allabex.UI;

/**
 * Implementers return true to stop a back press from reaching further handlers.
 */
public interface BackButtonListener {

    /**
     * Listen to back presses and decide if event should be consumed or passed on.
     * @return true if the event was consumed, false if it should continue to trickle up
     */
    boolean onBackButton();
}
