package com.oblebex.Interfaces;

/**
 * Implemented by a screen that starts an outside service (Micro ATM) from the home grid.
 */
public interface startservice {
    void onStartService();
}
