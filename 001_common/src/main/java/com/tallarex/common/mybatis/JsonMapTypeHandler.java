/*
 * Binds JsonTypeHandler to Map<String, String> and passes the map type straight through to it.
 */
package com.tallarex.common.mybatis;

import java.util.Map;

public class JsonMapTypeHandler extends JsonTypeHandler<Map<String, String>> {

    public JsonMapTypeHandler(Class<Map<String, String>> type) {
        super(type);
    }
}
