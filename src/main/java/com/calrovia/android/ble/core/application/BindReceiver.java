package com.calrovia.android.ble.core.application;

import com.calrovia.android.ble.core.application.model.enums.BindState;

/**
 * Handed in by the app; told why a binding device was refused.
 */
public interface BindReceiver {

    void onReceiveBindState(BindState state);
}
