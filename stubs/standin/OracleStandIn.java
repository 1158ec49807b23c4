/*
 * Stand-in for an Oracle database, for tests only: no Oracle server can be had here. It hands out an
 * oracle.jdbc.OracleConnection over an in-memory H2 database, answering only the Oracle members that the
 * setters and the batch callback call; everything else goes to H2.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Hands out {@link OracleConnection}s over new in-memory H2 databases.
 */
public final class OracleStandIn {

    private static final Pattern NAMED_BIND = Pattern.compile(":(\\w+)");
    private static final String AT_NAME = "AtName";

    private OracleStandIn() {
    }

    /**
     * @return an Oracle connection over a new in-memory H2 database, which lives until the connection is closed
     */
    public static OracleConnection connect() throws SQLException {
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:");
        return proxy(OracleConnection.class, (proxy, method, args) -> {
            switch (method.getName()) {
            case "prepareStatement":
                // Only the one-argument prepareStatement turns :name binds into positions here;
                // the other forms go to H2 unchanged, whereas Oracle's driver accepts named binds
                // in all of them.
                if (args.length == 1) {
                    return prepare((OracleConnection) proxy, h2, (String) args[0]);
                }
                break;
            // Here the first argument is handed to H2 as an element type name and a long[] is
            // boxed first; Oracle's driver instead looks the name up as a collection type defined
            // in the database.
            case "createOracleArray":
                Object elements = args[1];
                if (elements instanceof long[]) {
                    elements = Arrays.stream((long[]) elements).boxed().toArray();
                }
                return h2.createArrayOf((String) args[0], (Object[]) elements);
            default:
                break;
            }
            return forward(proxy, h2, method, args);
        });
    }

    /** Turns each named bind ":name" into "?" and returns a statement which binds by name and batches as Oracle. */
    private static OraclePreparedStatement prepare(OracleConnection connection, Connection h2, String sql)
            throws SQLException {
        Map<String, List<Integer>> positions = new HashMap<>();
        StringBuilder plainSql = new StringBuilder();
        Matcher matcher = NAMED_BIND.matcher(sql);
        int position = 0;
        while (matcher.find()) {
            positions.computeIfAbsent(matcher.group(1), name -> new ArrayList<>()).add(++position);
            matcher.appendReplacement(plainSql, "?");
        }
        matcher.appendTail(plainSql);
        return proxy(OraclePreparedStatement.class, new StatementHandler(connection, h2.prepareStatement(plainSql
                .toString()), positions));
    }

    /** Binds by name on the H2 statement and queues rows as Oracle update batching does. */
    private static final class StatementHandler implements InvocationHandler {

        private final OracleConnection connection;
        private final PreparedStatement h2;
        private final Map<String, List<Integer>> positions;
        private int executeBatch = 1;
        private int queued;

        StatementHandler(OracleConnection connection, PreparedStatement h2, Map<String, List<Integer>> positions) {
            this.connection = connection;
            this.h2 = h2;
            this.positions = positions;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.startsWith("set") && name.endsWith(AT_NAME)) {
                List<Integer> bound = positions.get(args[0]);
                if (bound == null) {
                    throw new SQLException("No bind named " + args[0]);
                }
                Method setter = PreparedStatement.class.getMethod(name.substring(0, name.length() - AT_NAME.length()),
                        int.class, method.getParameterTypes()[1]);
                for (int position : bound) {
                    forward(proxy, h2, setter, new Object[] { position, args[1] });
                }
                return null;
            }
            switch (name) {
            case "getConnection":
                return connection;
            case "setExecuteBatch":
                executeBatch = (Integer) args[0];
                return null;
            case "executeUpdate":
                if (args == null && executeBatch > 1) {
                    h2.addBatch();
                    queued++;
                    return (queued < executeBatch) ? 0 : sendBatch();
                }
                break;
            case "sendBatch":
                return sendBatch();
            default:
                break;
            }
            return forward(proxy, h2, method, args);
        }

        private int sendBatch() throws SQLException {
            int updated = 0;
            if (queued > 0) {
                for (int count : h2.executeBatch()) {
                    updated += count;
                }
                queued = 0;
            }
            return updated;
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] { type },
                handler));
    }

    /** Answers unwrap and isWrapperFor for the Oracle interface, and hands every other call to the H2 object. */
    private static Object forward(Object proxy, Object h2, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) args[0]).isInstance(proxy)) {
            return name.equals("unwrap") ? proxy : Boolean.TRUE;
        }
        try {
            return method.invoke(h2, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
