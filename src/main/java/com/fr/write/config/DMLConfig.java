package com.fr.write.config;

import com.fr.data.core.db.Table;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.general.data.Condition;
import com.fr.general.data.FormulaCondition;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ColumnRowGroup;
import com.fr.write.NameSubmitJob;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Base of the data-submission configs: the table, its columns and the submit jobs that run after
 * each submission.
 */
public abstract class DMLConfig {
    /**
     * Calculator attribute that holds the config while it executes.
     */
    public static final String KEY = "DMLConfig";
    /**
     * Calculator attribute hidden while the submit jobs run.
     */
    public static final String P_TAG = "P";

    protected List<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();
    protected List<NameSubmitJob> submitJobList = new ArrayList<NameSubmitJob>();
    protected Table table;
    protected Dialect dialect;
    private Condition condition = new FormulaCondition("");

    public abstract void execute(Connection conn, Calculator calculator) throws Exception;

    public abstract int getTotalTimes();

    public abstract void setTotalTimes(int totalTimes);

    protected abstract int dmlSubmit(Connection conn, Calculator calculator, Object[] originalValues, Map kvMap) throws SQLException;

    protected abstract int dmlSubmitBatch(int rowCount, Connection conn, Calculator calculator, Object[] originalValues, Map kvMap) throws SQLException;

    protected abstract boolean isIgnoreUpdate(Calculator calculator);

    protected abstract void closeStatement(Connection conn) throws SQLException;

    public int getColumnConfigCount() {
        return columnConfigList.size();
    }

    public ColumnConfig getColumnConfig(int index) {
        return columnConfigList.get(index);
    }

    public String getColumnName(int index) {
        return getColumnConfig(index).getColumnName();
    }

    public Object getColumnDefValue(int index) {
        return getColumnConfig(index).getDefValue();
    }

    /**
     * The column's java.sql.Types code as the connection's metadata gives it; Types.OTHER when the
     * metadata has no such column.
     */
    public int getColumnType(String columnName, Connection conn) {
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.getName(), columnName)) {
            return rs.next() ? rs.getInt("DATA_TYPE") : Types.OTHER;
        } catch (SQLException e) {
            FRLoggerFactory.getLogger().error(e.getMessage(), e);
            return Types.OTHER;
        }
    }

    public Dialect getDialect(Connection conn) throws SQLException {
        dialect = new Dialect(conn);
        return dialect;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Table getTable(Calculator calculator) {
        return table;
    }

    public ColumnRow[] getRelatedColumnRows() {
        return getRelatedColumnRows(-1);
    }

    /**
     * The cells the columns are bound to, with each cell group's cell at index (none when index is
     * negative).
     */
    public ColumnRow[] getRelatedColumnRows(int index) {
        List<ColumnRow> related = new ArrayList<ColumnRow>();
        for (ColumnConfig columnConfig : columnConfigList) {
            Object value = columnConfig.getColumnValue();
            if (value instanceof ColumnRow) {
                related.add((ColumnRow) value);
            } else if (value instanceof ColumnRowGroup && index >= 0) {
                related.add(((ColumnRowGroup) value).getColumnRow(index));
            }
        }
        return related.toArray(new ColumnRow[0]);
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Called for a row left out of the submission: all null, or failing the condition.
     */
    protected void dealWithIllegal(Connection conn, Calculator calculator) {
        if (FRLoggerFactory.getLogger().isLoggable(Level.CONFIG)) {
            FRLoggerFactory.getLogger().info("Row left out of " + table.getName());
        }
    }

    public int getSubmitJobCount() {
        return submitJobList.size();
    }

    public NameSubmitJob getSubmitJob(int index) {
        return submitJobList.get(index);
    }
}
