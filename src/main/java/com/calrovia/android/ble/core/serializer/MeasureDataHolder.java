package com.calrovia.android.ble.core.serializer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The one shared holder of measure data that commands keep between frames, keyed by measure id.
 */
public class MeasureDataHolder extends ConcurrentHashMap<String, AbstractMeasureData> {

    private static final MeasureDataHolder holdingMeasureData = new MeasureDataHolder();

    public static MeasureDataHolder getHoldingMeasureData() {
        return holdingMeasureData;
    }

    public void clearAll() {
        clear();
    }
}
