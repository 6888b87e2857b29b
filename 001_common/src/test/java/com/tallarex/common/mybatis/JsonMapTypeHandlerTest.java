/*
 * Round-trips a Map column through JsonMapTypeHandler against an in-memory H2 database. The
 * handler is registered for Map in a hand-built MyBatis Configuration, and a small annotated
 * mapper creates the table, inserts rows and selects them into Item. One row holds a two-entry map
 * and one holds null, so both the JSON path and the NULL path are covered.
 */
package com.tallarex.common.mybatis;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JsonMapTypeHandlerTest {

    /**
     * Public fields and a public static class let MyBatis build the result and fill id and attrs
     * by column name.
     */
    public static class Item {
        public int id;
        public Map<String, String> attrs;
    }

    public interface ItemMapper {
        @Update("CREATE TABLE item (id INT PRIMARY KEY, attrs VARCHAR(1000))")
        void create();

        /**
         * javaType=java.util.Map makes MyBatis use the handler registered for Map on this
         * parameter, so the map is written as JSON text.
         */
        @Insert("INSERT INTO item (id, attrs) VALUES (#{id}, #{attrs,javaType=java.util.Map})")
        void insert(@Param("id") int id, @Param("attrs") Map<String, String> attrs);

        @Select("SELECT id, attrs FROM item WHERE id = #{id}")
        Item find(int id);
    }

    @Test
    void mapColumnRoundTrip() {
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:json", "sa", "")));
        // Registered for the raw Map type, so the insert parameter and the Item.attrs result
        // column both go through JsonMapTypeHandler.
        configuration.getTypeHandlerRegistry().register(Map.class, JsonMapTypeHandler.class);
        configuration.addMapper(ItemMapper.class);
        try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession()) {
            ItemMapper mapper = session.getMapper(ItemMapper.class);
            mapper.create();
            Map<String, String> attrs = new HashMap<>();
            attrs.put("color", "red");
            attrs.put("size", "L");
            mapper.insert(1, attrs);
            // Row 2 stores SQL NULL, and reading it back must give null, not an empty map.
            mapper.insert(2, null);
            assertEquals(attrs, mapper.find(1).attrs);
            assertNull(mapper.find(2).attrs);
        }
    }
}
