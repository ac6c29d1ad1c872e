/*
 * Holds the raw sample bytes of one measurement, or of one piece of one.
 */
package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;

public class ExampleMeasureData extends AbstractMeasureData {

    public final byte[] samples;

    public ExampleMeasureData(byte[] samples) {
        this.samples = samples;
    }
}
