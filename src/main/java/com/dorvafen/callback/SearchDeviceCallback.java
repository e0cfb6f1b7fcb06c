/*
 * startSearchDevice stores this in Controler.searchDev; it has no failure method.
 */
package com.dorvafen.callback;

import android.bluetooth.BluetoothDevice;

public interface SearchDeviceCallback {
    void onSearchDev(BluetoothDevice device);
}
