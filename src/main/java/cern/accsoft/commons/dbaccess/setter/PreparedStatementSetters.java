/*
 * Holds ready-made Spring statement setters for single Oracle named parameters, and a callback
 * base for Oracle update batching. Each setter stores one parameter name and value at construction
 * and binds them by name when Spring calls setValues, converting the statement and connection
 * through DaoHelper first. The array setters build an Oracle ARRAY from a descriptor looked up on
 * the live connection under a fixed type name, so the database must define TABLE_OF_VARCHAR or
 * TABLE_OF_NUMBER. BatchUpdateCallback fixes the order of the batching steps and leaves the
 * counting and the actual updates to subclasses.
 */
package cern.accsoft.commons.dbaccess.setter;

import cern.accsoft.commons.dbaccess.DaoHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementSetter;

public abstract class PreparedStatementSetters {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreparedStatementSetters.class);
    
    /**
     * The private constructor together with abstract makes this only a holder of nested types.
     */
    private PreparedStatementSetters() {
    }
    
    /**
     * {@link PreparedStatementSetter} to handle with simple single valued strings.
     * 
     */
    public static class StringPrepareStatementSetter implements PreparedStatementSetter {

        private final String parameterName;
        private final String value;

        public StringPrepareStatementSetter(String name, String value) {
            this.parameterName = name;
            this.value = value;
        }

        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            ops.setStringAtName(parameterName, value);
        }
    }
    
    /**
     * {@link PreparedStatementSetter} to handle with array of string values. If using {@link OraclePreparedStatement}
     * this will result into a new statement object with the associated SQL which definition needs to match opaque Oracle
     * type 'TABLE_OF_VARCHAR'.
     * 
     */
    public static class StringArrayPrepareStatementSetter implements PreparedStatementSetter {

        private final String parameterName;
        private final String[] values;

        public StringArrayPrepareStatementSetter(String parameterName, String[] values) {
            super();
            this.parameterName = parameterName;
            this.values = values;
        }

        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            OracleConnection oCon = DaoHelper.convertToOracleConnection(ps.getConnection());
            // The descriptor is resolved against the database on every call, so a missing
            // TABLE_OF_VARCHAR type fails here with SQLException at bind time rather than at
            // construction.
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("TABLE_OF_VARCHAR", oCon);
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            // The stored array reference is read only now, so changes made to it after
            // construction show up in the next bind.
            ops.setArrayAtName(parameterName, new ARRAY(arrayDesc, oCon, values));
        }

    }

    /**
     * {@link PreparedStatementSetter} to handle with array of long values. If using {@link OraclePreparedStatement}
     * this will result into a new statement object with the associated SQL which definition needs to match opaque Oracle
     * type 'TABLE_OF_NUMBER'.
     * 
     */
    public static class LongArrayPrepareStatementSetter implements PreparedStatementSetter {

        private final String parameterName;
        private final long[] values;

        public LongArrayPrepareStatementSetter(String parameterName, long[] values) {
            this.parameterName = parameterName;
            this.values = values;
        }

        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            OracleConnection oCon = DaoHelper.convertToOracleConnection(ps.getConnection());
            // Uses the same numeric collection type as the boxed variant below; a primitive long[]
            // cannot carry null elements, unlike Long[].
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("TABLE_OF_NUMBER", oCon);
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            ops.setArrayAtName(parameterName, new ARRAY(arrayDesc, oCon, values));
        }
    }

    /**
     * {@link PreparedStatementSetter} to handle with array of long objects values. If using
     * {@link OraclePreparedStatement} this will result into a new statement object with the associated SQL which
     * definition needs to match opaque Oracle type 'TABLE_OF_NUMBER'.
     * 
     */
    public static class LongObjArrayPrepareStatementSetter implements PreparedStatementSetter {

        /**
         * Protected so subclasses can reach the name and values.
         */
        protected final String parameterName;
        protected final Long[] values;
        
        public LongObjArrayPrepareStatementSetter(String parameterName, Long[] values) {
            this.parameterName = parameterName;
            this.values = values;
        }

        @Override
        public void setValues(PreparedStatement ps) throws SQLException {

            OracleConnection oCon = DaoHelper.convertToOracleConnection(ps.getConnection());
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("TABLE_OF_NUMBER", oCon);
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            ops.setArrayAtName(parameterName, new ARRAY(arrayDesc, oCon, values));
        }
    }

    
    /** {@link PreparedStatementCallback} to handle with batch processing. */
    public static abstract class BatchUpdateCallback implements PreparedStatementCallback {

        /* Batch size used for Oracle update batching. */
        private static final int BATCH_SIZE = 30;
        
        @Override
        public final Object doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
            // Asked first, so an empty batch returns 0 without touching the statement or switching
            // it to batching.
            int dataSize = computeDataEntriesCount();
            if (dataSize == 0) {
                return new Integer(0);
            }
            
            OraclePreparedStatement ops = DaoHelper.convertToOraclePreparedStatement(ps);
            // Oracle update batching queues each executeUpdate and sends the queue automatically
            // when it reaches BATCH_SIZE. That call returns the rows of the sent batch; the
            // queuing calls return 0.
            ops.setExecuteBatch(BATCH_SIZE);
            // Must run after setExecuteBatch so that the subclass's executeUpdate calls are
            // batched, and before sendBatch so that nothing stays queued.
            int updatedRowCount = doInPreparedStatementImpl(ops);
            // Sends whatever is still queued (fewer than BATCH_SIZE entries) and returns its row
            // count. Example: with 70 single-row entries, the subclass counts 60 from the two
            // automatic sends and this returns 10, giving 70.
            int batchRowCount = ops.sendBatch();

            // A mismatch only logs a warning and does not fail, for instance when an entry updates
            // zero or several rows.
            if (dataSize != (updatedRowCount + batchRowCount)) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Computed data_entries_size [" + dataSize + "] is different from updated_row_count ["
                            + (updatedRowCount + batchRowCount) + "]");
                }
            }

            // Returns the sum of both counts whether or not the warning fired.
            return new Integer(updatedRowCount + batchRowCount);        
        }
        
        /**
         * Should return the total number of data entries in the underlying {@link PreparedStatement}'s batch query.
         * 
         * @return total number of data elements which are going to be batched.
         */
        protected abstract int computeDataEntriesCount();

        /**
         * 
         * @param ps - the Oracle specific {@link PreparedStatement}
         * @return updated row count for non-batched data.
         * @throws SQLException
         * @throws DataAccessException
         */
        protected abstract int doInPreparedStatementImpl(OraclePreparedStatement ps) throws SQLException,
                DataAccessException;
    }
}
