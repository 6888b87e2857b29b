/*
 * Stores a value of one Java class as a JSON string in a text column for MyBatis, and reads it
 * back. Writes go through setNonNullParameter, and each of the three read overloads fetches the
 * column as a string and passes it to parse. Only parse decides that a NULL column becomes null
 * and runs Jackson. Every instance shares one static ObjectMapper and keeps the class it was built
 * with.
 */
package com.tallarex.common.mybatis;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a value of type T in a text column as JSON; a NULL column reads back as null.
 */
public class JsonTypeHandler<T> extends BaseTypeHandler<T> {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Erasure hides T at runtime, so parse needs this class to tell Jackson what to build.
     */
    private final Class<T> type;

    public JsonTypeHandler(Class<T> type) {
        this.type = type;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, T parameter, JdbcType jdbcType) throws SQLException {
        try {
            ps.setString(i, objectMapper.writeValueAsString(parameter));
        } catch (IOException e) {
            // Jackson reports write failures as IOExceptions, so a value that cannot be serialized
            // reaches MyBatis as an SQLException.
            throw new SQLException(e);
        }
    }

    @Override
    public T getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return parse(rs.getString(columnName));
    }

    @Override
    public T getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return parse(rs.getString(columnIndex));
    }

    @Override
    public T getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return parse(cs.getString(columnIndex));
    }

    private T parse(String json) throws SQLException {
        // A NULL column comes back from getString as null and is returned as is, never handed to
        // Jackson.
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
