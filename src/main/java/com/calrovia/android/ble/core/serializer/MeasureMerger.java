package com.calrovia.android.ble.core.serializer;

import java.util.List;

/**
 * Handed in by the app: merges the pieces that share one measure id.
 */
public interface MeasureMerger {

    AbstractMeasureData merge(List<AbstractMeasureData> pieces);
}
