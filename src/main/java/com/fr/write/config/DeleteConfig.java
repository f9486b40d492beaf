/*
 * Deletes table rows matched on the key columns, writing the buffered entries as one batched
 * DELETE. The statement is built from the key columns and cached per connection in pstmtMap. It is
 * bound row by row with key values in config order, flushed every 65536 rows, and closed when the
 * call ends.
 */
package com.fr.write.config;

import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.script.Calculator;
import com.fr.write.batch.Where;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteConfig extends BatchDMLConfig {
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
	 * Always false, so every entry is marked modified and runBatch always runs the submit jobs
	 * after a delete.
	 */
	@Override
	protected boolean isIgnoreUpdate(Calculator calculator) {
		return false;
	}
	
	@Override
	protected int dmlSubmitBatchNew(Connection conn, Calculator calculator, List<ColumnValuesEntry> columnValuesList)
			throws SQLException {
		if(columnValuesList.size() == 0) {
			return 0;
		}
		// The first entry only shapes the statement's Where. With no key column nothing is deleted
		// and -1 is returned.
		Object[] originalValues = columnValuesList.get(0).getColumnValues();
		Where where = generateWhereNew(conn, originalValues);
		PreparedStatement pstmt;
		if (where == null) {
			return -1;
		} else {
			pstmt = getPreparedStatement(conn, where);
		}
		
		try {
			int[] updateCounts = new int[columnValuesList.size()];
			int count = 0;
			int total = columnValuesList.size();
			for (int rowCount = 0; rowCount < total; rowCount++) {
				originalValues = columnValuesList.get(rowCount).getColumnValues();
				Where tempWhere = generateWhereNew(conn, originalValues);
				if (tempWhere == null) {
					continue;
				}
				// Rows are added only when the table field is set; count tracks the added rows so
				// update counts line up.
				if (table != null) {
					fillDeletePreparedStatement(pstmt, conn, calculator, originalValues);
					pstmt.addBatch();
					count++;
					// Example with 70000 rows: the flush at count 65536 copies 65536 counts to
					// position 0, and the final executeBatch copies 4464 counts to position 70000
					// - 4464 = 65536.
					if ((count & 0xFFFF) == 0) { // 计数器达到16位满后开始批量提交
						int[] cts = pstmt.executeBatch();
						System.arraycopy(cts, 0, updateCounts, count - cts.length, cts.length);
						pstmt.clearBatch();
					}
				}
			}
			
			int[] cts = pstmt.executeBatch();
			System.arraycopy(cts, 0, updateCounts, count - cts.length, cts.length);
			pstmt.clearBatch();
			// Trims to the rows actually added, since skipped rows leave no count.
			int[] tmparray = new int[count];
			System.arraycopy(updateCounts, 0, tmparray, 0, count);
			return calSuccessCount(tmparray);
		} finally {
			// Closing here means each call prepares its statement again through
			// getPreparedStatement.
			pstmt.clearBatch();
			closeStatement(conn);
		}
	}
	
	/**
	 * Binds only key columns, at 1-based positions in config order, matching the order in which
	 * generateWhereNew adds them to the Where.
	 */
	protected void fillDeletePreparedStatement(PreparedStatement pstmt, Connection conn, Calculator calculator,
			Object[] originalValues) throws SQLException {
		int count = 0;
		for (int columnIndex = 0; columnIndex < getColumnConfigCount(); columnIndex++) {
			if(getColumnConfig(columnIndex).isKey()) {
				DBUtils.applyColumnTypeValue(getDialect(conn), conn, getTable(calculator), getColumnName(columnIndex),
						getColumnDefValue(columnIndex),pstmt, ++count, 
						getColumnType(getColumnName(columnIndex), conn), originalValues[columnIndex]);
			}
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

	protected PreparedStatement getPreparedStatement(Connection conn, Where where) throws SQLException {
		PreparedStatement currentPstmt = (PreparedStatement) pstmtMap.get(conn);
		if (currentPstmt == null) {
		    currentPstmt = createPreparedStatement(conn, where);
		    pstmtMap.put(conn, currentPstmt);
		}
		return currentPstmt;
	}
	
	protected PreparedStatement createPreparedStatement(Connection conn, Where where) throws SQLException {
		Dialect dialect = getDialect(conn);
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ").append(getTable().toStatementSQLString(dialect)).append(where.toStatementSQLString(dialect));
		return conn.prepareStatement(sql.toString());
	}
}
