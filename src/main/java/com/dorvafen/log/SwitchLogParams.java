/*
 * Carries the on or off value that PosDeviceImpl.switchLog copies into the static
 * Controler.openlog.
 */
package com.dorvafen.log;

/**
 * Whether the frame trace (Controler.openlog) is on.
 */
public class SwitchLogParams {
    private boolean open;

    public SwitchLogParams(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }
}
