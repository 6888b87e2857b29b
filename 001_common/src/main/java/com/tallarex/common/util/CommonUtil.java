package com.tallarex.common.util;

import java.util.Map;

public class CommonUtil {

    /**
     * True for null and for an empty map.
     */
    public static boolean isEmpty(Object object) {
        return object == null || (object instanceof Map && ((Map<?, ?>) object).isEmpty());
    }
}
