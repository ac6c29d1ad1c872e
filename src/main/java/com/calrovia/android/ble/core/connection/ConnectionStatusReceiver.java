package com.calrovia.android.ble.core.connection;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;

/**
 * Handed in by the app; told each connection state a device moves to.
 */
public interface ConnectionStatusReceiver {

    void updateConnectStatus(String address, ConnectionState state);
}
