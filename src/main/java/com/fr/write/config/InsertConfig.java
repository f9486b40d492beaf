/*
 * Inserts every buffered entry into the table with one batched INSERT. The statement lists each
 * column that is not ignored, with one placeholder per column. It is cached per connection in
 * pstmtMap and closed at the end of each batch call. A column is ignored when its value is an
 * empty formula or when it is listed for the table in the insertIgnoreColumn properties. The same
 * rule decides which values are bound, so placeholders and values stay aligned.
 */
package com.fr.write.config;

import com.fr.cache.list.IntList;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.general.ComparatorUtils;
import com.fr.general.PropertiesUtils;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.FormulaProvider;
import com.fr.stable.StableUtils;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class InsertConfig extends BatchDMLConfig {
	
	/*缓存Connection和db操作对应关系*/
	protected Map pstmtMap = new HashMap();

	/**
	 * The batched path goes through dmlSubmitBatchNew; these per-row entry points do nothing and
	 * return 0.
	 */
	@Override
	protected int dmlSubmit(Connection conn, Calculator calculator, Object[] originalValues,
			Map kvMap) throws SQLException {
		return 0;
	}

	@Override
	protected int dmlSubmitBatch(int rowCount, Connection conn,
			Calculator calculator, Object[] originalValues, Map kvMap)
			throws SQLException {
		return 0;
	}
	
	/**
	 * Always false, so every entry counts as modified and the submit jobs run after each non-empty
	 * batch.
	 */
	@Override
	protected boolean isIgnoreUpdate(Calculator calculator){
		return false;
	}

	@Override
	protected int dmlSubmitBatchNew(Connection conn, Calculator calculator, List<ColumnValuesEntry> columnValuesList)
			throws SQLException {
		// Null when every column is ignored; then nothing is executed and 0 is returned.
		PreparedStatement pstmt = getInsertedPreparedStatement(conn);
		if (pstmt == null) {
			return 0;
		}

		try {
			//fill args and update count
			int[] updateCounts = new int[columnValuesList.size()];
			int totalCnt = columnValuesList.size();
	        for (int rowCount = 0; rowCount < totalCnt; rowCount++) {
	        	Object[] originalValues = columnValuesList.get(rowCount).getColumnValues();
	            fillInsertedPreparedStatement(pstmt, conn, calculator, originalValues);
	            pstmt.addBatch();
	            // Flushes after every 65536th row, copying counts to position rowCount + 1 -
	            // cts.length. With 70000 rows the first 65536 counts go to position 0 and the
	            // final 4464 to position 65536.
	            if (((rowCount + 1) & 0xFFFF) == 0) { // 计数器达到16位满后开始批量提交
	                int[] cts = pstmt.executeBatch();
	                System.arraycopy(cts, 0, updateCounts, rowCount + 1 - cts.length, cts.length);
	                pstmt.clearBatch();
	            }
	        }
			
	        int[] cts = pstmt.executeBatch();
	        System.arraycopy(cts, 0, updateCounts, columnValuesList.size() - cts.length, cts.length);
	        pstmt.clearBatch();
			return calSuccessCount(updateCounts);
		}finally{
			// Closing here means the next call prepares a new statement through
			// getInsertedPreparedStatement.
			pstmt.clearBatch();
			closeStatement(conn);
		}
	}

	/**
	 * Prepares on first use for a connection and caches the result in pstmtMap; closeStatement
	 * removes it at the end of each batch call.
	 */
	protected PreparedStatement getInsertedPreparedStatement(Connection conn) throws SQLException {
		PreparedStatement currentPstmt = (PreparedStatement) pstmtMap.get(conn);
		if (currentPstmt == null) {
		    currentPstmt = createInsertedPreparedStatement(conn);
		    pstmtMap.put(conn, currentPstmt);
		}
		return currentPstmt;
	}

	/**
	 * Example: columns ID, NAME and NOTE, where NOTE holds an empty formula, give INSERT INTO
	 * <table> (ID,NAME) VALUES (?,?), with names as the dialect renders them.
	 */
	public PreparedStatement createInsertedPreparedStatement(Connection conn) throws SQLException {
	    IntList columnDataList = new IntList();
		List columns = new ArrayList();
		List values = new ArrayList();
		Dialect dialect = getDialect(conn);
		
		for (int columnIndex = 0, len = getColumnConfigCount(); columnIndex < len; columnIndex++) {
			if (isIgnoreColumn(columnIndex)) continue;
			columns.add(dialect.column2SQL(getColumnConfig(columnIndex).getColumnName()));
			values.add("?");
			columnDataList.add(columnIndex);
		}

		if(values.isEmpty()){
			//没有要insert的列, 返回null;
			return null;
		}
		
		StringBuffer insertSQL = new StringBuffer();
		insertSQL.append("INSERT INTO ").append(getTable().toStatementSQLString(dialect))
				.append(" (").append(StableUtils.join(columns, ",")).append(") VALUES (")
				.append(StableUtils.join(values, ",")).append(")");
		
		// The SQL is logged at info level, but only when CONFIG logging is enabled.
		if(FRLoggerFactory.getLogger().isLoggable(Level.CONFIG)) {
			FRLoggerFactory.getLogger().info(insertSQL.toString());
		}
		
		return conn.prepareStatement(insertSQL.toString());
	}

	private boolean isIgnoreColumn(int columnIndex) {
		//空公式不insert
		if(isIgnoreByEmptyFormula(columnIndex)){
			return true;
		}
		if(isIgnoreInConfig(getColumnName(columnIndex))){
			return true;
		}
		return false;
	}
	
	private boolean isIgnoreByEmptyFormula(int columnIndex){
        if(isEmptyFormula(getColumnConfig(columnIndex).getColumnValue())){
        	return true;
        }
		return false;
	}
	
	

	/**
	 * Looks up "<table name>.ignoreColumns" in the insertIgnoreColumn properties. The key uses the
	 * table name's bytes re-read as ISO-8859-1, and the value's ISO-8859-1 bytes are decoded with
	 * the default charset. Entries are comma separated, trimmed and compared ignoring case, so
	 * "ID, created_at" ignores id and CREATED_AT. It runs for each column both when the SQL is
	 * built and on every bound row.
	 */
	private boolean isIgnoreInConfig(String columnName) {
		if(columnName == null){
			return false;
		}
		String defaultPropertyPath = "insertIgnoreColumn";
		Properties prop = PropertiesUtils.getProperties(defaultPropertyPath);
		String ignoreColumns = null;
		try {
			ignoreColumns = prop.getProperty((new String((table.getName()).getBytes(), "ISO8859-1")) + ".ignoreColumns");
			if(ignoreColumns != null) {
			ignoreColumns = new String(ignoreColumns.getBytes("ISO8859-1"));
			}
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		if(ignoreColumns == null){
			return false;
		}
		String[] columns = ignoreColumns.split(",");
		for(int i=0;i<columns.length;i++){
			if(columnName.compareToIgnoreCase(columns[i].trim()) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only formulas count; a formula whose pure content is exactly the empty string is empty.
	 */
	private boolean isEmptyFormula(Object value){
		if(!(value instanceof FormulaProvider)){
			return false;
		}
		if(ComparatorUtils.equals("", ((FormulaProvider)value).getPureContent())){
			return true;
		}
		return false;
	}
	
	/**
	 * Must skip exactly the columns createInsertedPreparedStatement skipped, because positions are
	 * assigned by counting bound columns from 1.
	 */
	protected void fillInsertedPreparedStatement(PreparedStatement pstmt, Connection conn, 
			Calculator calculator, Object[] originalValues) throws SQLException {
	    int count = 0;
	    for (int columnIndex = 0, len = getColumnConfigCount(); columnIndex < len; columnIndex++) {
	        if(isIgnoreColumn(columnIndex)) continue;
			DBUtils.applyColumnTypeValue(getDialect(conn), conn, getTable(calculator), getColumnName(columnIndex),
					getColumnDefValue(columnIndex), pstmt, count + 1, getColumnType(getColumnName(columnIndex), 
							conn), originalValues[columnIndex]);    
			count++;
		}
	}

	/**
	 * Closes and forgets the statement cached for this connection; does nothing when none is
	 * cached.
	 */
	@Override
	protected void closeStatement(Connection conn) throws SQLException {
		PreparedStatement currentPstmt = (PreparedStatement) pstmtMap.get(conn);
		if (currentPstmt != null) {
		    currentPstmt.close();
		    pstmtMap.remove(conn);
		}
	}
}
