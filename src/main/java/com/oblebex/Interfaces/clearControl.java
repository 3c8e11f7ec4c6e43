package com.oblebex.Interfaces;

/**
 * Implemented by a screen whose form is cleared once its request succeeds.
 */
public interface clearControl {
    void onClearControl();
}
