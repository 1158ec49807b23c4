/*
 * Runs the setters and the batch callback through Spring's JdbcTemplate against OracleStandIn,
 * which turns named binds such as :amount into positional ones on an in-memory H2 database.
 * createTable gives each test a new database and table, and close discards them with the
 * connection. The tests check that values bind by name and keep their types, that an unsupported
 * type is refused with an error naming its bind, and that the callback returns the number of rows
 * written, and skips doInPreparedStatementImpl when there are no entries.
 */
package cern.accsoft.commons.dbaccess.setter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import standin.OracleStandIn;

/** The setters and the batch callback through JdbcTemplate, on the Oracle stand-in. */
class PreparedStatementSettersTest {

    private static final String INSERT_AMOUNT = "INSERT INTO item (amount) VALUES (:amount)";

    private OracleConnection connection;
    private JdbcTemplate jdbc;

    @BeforeEach
    void createTable() throws SQLException {
        // Every connect call opens a new in-memory database, so no rows carry over between tests.
        connection = OracleStandIn.connect();
        // With suppressClose true the data source hands JdbcTemplate this one connection and
        // ignores its close calls, so the database survives between statements until close below.
        jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
        // The two array columns receive the String[] and long[] values of the first test.
        jdbc.execute("CREATE TABLE item (name VARCHAR(40), amount BIGINT, price DOUBLE PRECISION, quantity INT, "
                + "created TIMESTAMP, tags VARCHAR(20) ARRAY, ids BIGINT ARRAY)");
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    @Test
    void defaultSetterBindsEachSupportedTypeByName() throws SQLException {
        // The value has a non-zero millisecond part (123), so the getTime comparison also checks
        // that milliseconds survive the round trip.
        Date created = new Date(1262214000123L);
        DefaultPreparedStatementSetter setter = new DefaultPreparedStatementSetter("name", "bolt");
        setter.put("amount", 7L);
        setter.put("price", 2.5);
        setter.put("quantity", 3);
        setter.put("created", created);
        setter.put("tags", new String[] { "a", "b" });
        setter.put("ids", new long[] { 4, 5 });

        // Each of the seven named binds must match a key put into the setter, including the one
        // given to the constructor.
        jdbc.update("INSERT INTO item VALUES (:name, :amount, :price, :quantity, :created, :tags, :ids)", setter);

        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM item");
        // H2 reports column names in upper case and returns BIGINT as Long, hence 7L rather than
        // 7.
        assertEquals(List.of("bolt", 7L, 2.5, 3), List.of(row.get("NAME"), row.get("AMOUNT"), row.get("PRICE"), row
                .get("QUANTITY")));
        assertEquals(created.getTime(), ((Timestamp) row.get("CREATED")).getTime());
        assertArrayEquals(new Object[] { "a", "b" }, (Object[]) ((Array) row.get("TAGS")).getArray());
        assertArrayEquals(new Object[] { 4L, 5L }, (Object[]) ((Array) row.get("IDS")).getArray());
    }

    @Test
    void defaultSetterRefusesAnUnsupportedType() {
        // Boolean is the unsupported type here; the message must contain the bind name so the
        // faulty parameter can be found.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> jdbc.update(
                "INSERT INTO item (name) VALUES (:flag)", new DefaultPreparedStatementSetter("flag", Boolean.TRUE)));
        assertTrue(ex.getMessage().contains("flag"), ex.getMessage());
    }

    @Test
    void stringSetterSelectsByName() {
        jdbc.update("INSERT INTO item (name, amount) VALUES (?, ?), (?, ?)", "bolt", 7, "nut", 8);

        // Only the row of "nut" may match, which gives the single amount 8.
        assertEquals(List.of(8L), jdbc.query("SELECT amount FROM item WHERE name = :name",
                new PreparedStatementSetters.StringPrepareStatementSetter("name", "nut"), (rs, i) -> rs.getLong(1)));
    }

    @Test
    void batchCallbackCountsTheRowsOfFullAndLastBatches() {
        // execute returns the callback's result, which must be 35 whether a row was sent in a full
        // batch or in the last partial one; the COUNT then checks that no row was left unsent.
        assertEquals(35, jdbc.execute(INSERT_AMOUNT, new InsertAmounts(35)));
        assertEquals(35, jdbc.queryForObject("SELECT COUNT(*) FROM item", Integer.class));

        InsertAmounts none = new InsertAmounts(0);
        // With zero entries the result is 0 and doInPreparedStatementImpl is never entered.
        assertEquals(0, jdbc.execute(INSERT_AMOUNT, none));
        assertFalse(none.called);
    }

    /** Inserts the amounts 0 to count - 1. */
    private static final class InsertAmounts extends PreparedStatementSetters.BatchUpdateCallback {

        private final int count;
        /**
         * Set only inside doInPreparedStatementImpl, so it shows whether the base class called it.
         */
        private boolean called;

        InsertAmounts(int count) {
            this.count = count;
        }

        @Override
        protected int computeDataEntriesCount() {
            return count;
        }

        @Override
        protected int doInPreparedStatementImpl(OraclePreparedStatement ps) throws SQLException {
            called = true;
            int updated = 0;
            // One bind and executeUpdate per amount, adding up the counts each call returns.
            for (long amount = 0; amount < count; amount++) {
                ps.setLongAtName("amount", amount);
                updated += ps.executeUpdate();
            }
            return updated;
        }
    }
}
