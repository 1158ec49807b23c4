/*
 * Binds a map of named parameter values onto an Oracle prepared statement, choosing the Oracle
 * setter from each value's runtime type. Callers fill the map through a constructor or put and
 * remove, may change the two array type names, and Spring then calls setValues, which walks every
 * entry once. Array values become Oracle collection objects, created on the statement's own
 * connection under the configured type name. Those names are therefore read at bind time, not at
 * construction.
 */
package cern.accsoft.commons.dbaccess.setter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * <p>
 * The {@link DefaultPreparedStatementSetter} supports binding of the followin types:
 * <ul>
 * <li>String (VARCHAR)</li>
 * <li>String[] (TABLE OF VARCHAR)</li>
 * <li>Long (NUMBER)</li>
 * <li>long[] and Long[] (TABLE OF NUMBER)</li>
 * <li>Double (NUMBER)</li>
 * <li>Date (TIMESTAMP)</li>
 * <li>Byte (NUMBER)</li>
 * <li>Short (NUMBER)</li>
 * <li>Integer (NUMBER)</li>
 * <li>Float (NUMBER)</li>
 * </ul>
 * </p>
 * <p>
 * Array binding requires parameter type names which must exactly match the name of the target database TYPEs.
 * </p>
 * <p>
 * <b>Default names:</b>
 * <li>arrays of string: TABLE_OF_VARCHAR</li>
 * <li>arrays of numbers: TABLE_OF_NUMBER</li>
 * </p>
 * 
 * <p>
 * Use {@link DefaultPreparedStatementSetter#setStringsArrayTypeName(String)} and
 * {@link #setNumbersArrayTypeName(String)} methods to change defaults.
 * </p>
 * 
 * 
 */
public class DefaultPreparedStatementSetter implements PreparedStatementSetter {

    /**
     * The map is kept exactly as passed to the constructor, not copied, so later changes to it by
     * either side alter what setValues binds. Keys are the statement's parameter names.
     */
    private final Map<String, Object> params;

    /**
     * Read only inside setValues, so a change made before binding applies to the next call.
     */
    private String stringsArrayTypeName = "TABLE_OF_VARCHAR";
    private String numbersArrayTypeName = "TABLE_OF_NUMBER";

    public DefaultPreparedStatementSetter() {
        this(new HashMap<String, Object>());
    }
    
    public DefaultPreparedStatementSetter(String name, Object value) {
        this(new HashMap<String, Object>(5));
        put(name, value);
    }    
    
    public DefaultPreparedStatementSetter(Map<String, ?> params) {
        // Unchecked cast: values of any type are accepted here and checked against the supported
        // types only when setValues runs.
        this.params = (Map<String, Object>) params;
    }

    public void put(String name, Object value) {
        this.params.put(name, value);
    }

    public Object remove(String name) {
        return this.params.remove(name);
    }

    @Override
    public void setValues(PreparedStatement ps) throws SQLException {
        // Both casts require the Oracle driver's own statement and connection classes; any other
        // implementation fails with ClassCastException before anything is bound.
        OracleConnection oCon = (OracleConnection) ps.getConnection();
        OraclePreparedStatement ops = (OraclePreparedStatement) ps;

        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();

            // The chain goes by runtime type. A null value or an unlisted type such as Boolean
            // matches no branch and ends in the IllegalArgumentException below. java.sql.Timestamp
            // and java.sql.Date are Date subclasses, so they too are rebuilt from getTime(), which
            // keeps milliseconds only.
            if (value instanceof String) {
                // case 1: VARCHAR
                ops.setStringAtName(e.getKey(), (String) value);
            } else if (value instanceof String[]) {
                // case 2: TABLE_OF_VARCHAR
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(stringsArrayTypeName, e.getValue()));
            } else if (value instanceof long[] || value instanceof Long[]) {
                // case 3: TABLE_OF_NUMBER
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(numbersArrayTypeName, e.getValue()));
            } else if (value instanceof Date) {
                // case 4: DATE as TIMESTAMP
                ops.setTimestampAtName(e.getKey(), new Timestamp(((Date) value).getTime()));
            } else if (value instanceof Long) {
                ops.setLongAtName(e.getKey(), (Long) value);
            } else if (value instanceof Double) {
                ops.setDoubleAtName(e.getKey(), (Double) value);
            } else if (value instanceof Byte) {
                ops.setByteAtName(e.getKey(), (Byte) value);
            } else if (value instanceof Short) {
                ops.setShortAtName(e.getKey(), (Short) value);
            } else if (value instanceof Integer) {
                ops.setIntAtName(e.getKey(), (Integer) value);
            } else if (value instanceof Float) {
                ops.setFloatAtName(e.getKey(), (Float) value);
            } else {
                // Fails on the first unsupported entry; parameters bound before it stay set on the
                // statement.
                throw new IllegalArgumentException("Unsupported value type for entry: " + e.getKey() + "->"
                        + e.getValue());
            }
        }
    }

    // Setters

    public void setStringsArrayTypeName(String stringsArrayTypeName) {
        // Must match the database collection type exactly, since createOracleArray receives it as
        // given for String[] values.
        this.stringsArrayTypeName = stringsArrayTypeName;
    }

    public void setNumbersArrayTypeName(String numbersArrayTypeName) {
        this.numbersArrayTypeName = numbersArrayTypeName;
    }
}
