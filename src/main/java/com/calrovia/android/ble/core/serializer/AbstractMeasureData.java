package com.calrovia.android.ble.core.serializer;

import lombok.Getter;
import lombok.Setter;

/**
 * 测量数据，id 相同的数据可以合并
 */
public abstract class AbstractMeasureData {
    @Getter
    @Setter
    protected String id;
}
