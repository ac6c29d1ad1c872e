/*
 * Concatenates the sample bytes of measurement pieces, in list order, into one new measurement.
 */
package com.calrovia.android.ble.example;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureMerger;
import com.calrovia.android.ble.core.util.ArrayUtils;

import java.util.List;

/**
 * Joins the samples of the pieces of one measurement.
 */
public class ExampleMerger implements MeasureMerger {

    @Override
    public AbstractMeasureData merge(List<AbstractMeasureData> pieces) {
        // Starting from an empty array means an empty list yields a measurement with no samples.
        byte[] samples = new byte[0];
        for (AbstractMeasureData piece : pieces) {
            // Every piece must be an ExampleMeasureData, or the cast throws.
            samples = ArrayUtils.concat(samples, ((ExampleMeasureData) piece).samples);
        }
        return new ExampleMeasureData(samples);
    }
}
