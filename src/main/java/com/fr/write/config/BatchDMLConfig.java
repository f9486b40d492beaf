/*
 * Turns one configured write into batched JDBC statements driven by report cells. execute takes
 * one pass per ColumnRowGroup index, or a single pass when there are no groups, and hands a
 * BatchSubmitter to the DMLReport found on the calculator. Each run call evaluates the column
 * values and expands array values into one or more rows. It then filters those rows and buffers
 * them as ColumnValuesEntry objects. After each pass the buffer goes to the subclass's
 * dmlSubmitBatchNew, and the submit jobs run with the accepted rows' column values as named
 * parameters. The config sits on the calculator under KEY while execute runs.
 */
package com.fr.write.config;

import com.fr.base.Parameter;
import com.fr.base.ParameterMapNameSpace;
import com.fr.cache.Attachment;
import com.fr.general.FArray;
import com.fr.general.data.Condition;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ColumnRowGroup;
import com.fr.stable.FormulaProvider;
import com.fr.stable.Primitive;
import com.fr.stable.StableUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.js.WidgetName;
import com.fr.stable.xml.FRFile;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;
import com.fr.write.NameSubmitJob;
import com.fr.write.batch.Where;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BatchDMLConfig extends DMLConfig {
    public static final String XML_TAG = "BatchDMLConfig";
    /**
     * Equals 0xFFFF + 1; the shown subclasses flush their JDBC batch each time their added-row
     * count reaches a multiple of this size.
     */
    public static final int BATCH_SIZE = 65536;
    private int totalTimes = 0;
    
    @Override
    public int getTotalTimes() {
        return totalTimes;
    }
    
    @Override
    public void setTotalTimes(int totalTimes) {
        this.totalTimes = totalTimes;
    }
    
    public void setColumnConfigList(List<ColumnConfig> columnConfigList) {
        this.columnConfigList = columnConfigList;
    }
    
    public void setSubmitJobList(List<NameSubmitJob> submitJobList) {
        this.submitJobList = submitJobList;
    }
    
    /**
     * Writes the entries buffered since the last flush. runBatch calls it only with a non-empty
     * list and ignores the returned count. The shown subclasses return the calSuccessCount result,
     * or 0 or -1 when no statement can be built.
     */
    protected abstract int dmlSubmitBatchNew(Connection conn, Calculator calculator, List<ColumnValuesEntry> columnValuesEntryList) throws SQLException;
    
    /**
     * True when at least one column value is a ColumnRowGroup, which switches extractGroup to one
     * pass per group index.
     */
    private boolean isColumnRowGroup() {
        int size = getColumnConfigCount();
        for (int i = 0; i < size; i++) {
            ColumnConfig columnConfig = getColumnConfig(i);
            Object value = columnConfig.getColumnValue();
            if (value instanceof ColumnRowGroup) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the first ColumnRowGroup found sets the pass count; any other group is read at the same
     * positions. Returns 0 when there is none.
     */
    private int getColumnRowGroupSize() {
        int size = getColumnConfigCount();
        for (int i = 0; i < size; i++) {
            ColumnConfig columnConfig = getColumnConfig(i);
            Object value = columnConfig.getColumnValue();
            if (value instanceof ColumnRowGroup) {
                return ((ColumnRowGroup) value).getSize();
            }
        }
        return 0;
    }
    
    /**
     * 执行
     *
     * @param conn 数据库连接
     * @param calculator 计算器
     * @throws Exception 异常
     */
    @Override
    public void execute(Connection conn, Calculator calculator) throws Exception {
        // One submitter per call, so its buffer and parameter map start empty. The finally block
        // closes the subclass's per-connection statement and removes KEY even when extraction
        // throws.
        BatchSubmitter submitter = new BatchSubmitter(conn);
        calculator.setAttribute(KEY, this);
        try {
            extractGroup(submitter, calculator);
        } finally {
            closeStatement(conn);
            calculator.removeAttribute(KEY);
        }
    }
    
    private void extractGroup(BatchSubmitter submitter, Calculator calculator) throws Exception {
        // With a group of size 3 the report is driven three times, with rowIndex 0, 1 and 2, and
        // the buffer is written after each; without groups it runs once with rowIndex -1.
        if (isColumnRowGroup()) {
            int size = getColumnRowGroupSize();
            for (int i = 0; i < size; i++) {
                extract(calculator, getRelatedColumnRows(i),
                        (ColumnRow) calculator.getAttribute(ColumnRow.CURRENT_CR_KEY), submitter, i);
            }
        } else {
            extract(calculator, getRelatedColumnRows(),
                    (ColumnRow) calculator.getAttribute(ColumnRow.CURRENT_CR_KEY), submitter, -1);
        }
    }
    
    /**
     * Does nothing when the calculator holds no DMLReport under DMLReport.KEY. When
     * setCurrentColumnRow returns 0 or less, run is called directly so the column values are
     * evaluated once from the current cells. runBatch then writes whatever the submitter buffered.
     */
    private static void extract(Calculator calculator, ColumnRow[] crs, ColumnRow des, DBWriteAction submitter, int rowIndex) throws Exception {
        DMLReport dmlReport = (DMLReport) calculator.getAttribute(DMLReport.KEY);
        if (dmlReport != null) {
                
            if (dmlReport.setCurrentColumnRow(crs, des, calculator, submitter, rowIndex) <= 0) {
                submitter.run(0, calculator, rowIndex); // 无论是否有数据都需要操作一次
            }
            if(submitter instanceof BatchSubmitter) {
                ((BatchSubmitter) submitter).runBatch(calculator);
            }
        }
    }
    
    private boolean isIgnoreUpdateInner(Calculator calculator) {
        return isIgnoreUpdate(calculator);
    }
    
    /**
     * Evaluates every column value for one row, using index to pick the cell from a
     * ColumnRowGroup, then expands the results into the rows to write.
     */
    private BatchDMLColumnValues[] rebuildDMLConfig(Calculator calculator, int index) throws CloneNotSupportedException {
        Object[] originalValues = new Object[getColumnConfigCount()];
        int size = getColumnConfigCount();
        for (int i = 0; i < size; i++) {
            ColumnConfig columnConfig = getColumnConfig(i);
            Object value = columnConfig.getColumnValue();
            originalValues[i] = calculateColumnValue2DML(value, calculator, index);
        }
        return extractByValues2ColumnBatch(originalValues);
    }
    
    /**
     * Chooses the expansion. When some value is a non-empty array starting with an Attachment, the
     * first such column sets the row count and other arrays are aligned by position. Otherwise
     * every array column multiplies the rows: plain a with arrays (x,y) and (1,2) gives (a,x,1),
     * (a,x,2), (a,y,1), (a,y,2), in that order.
     */
    public BatchDMLColumnValues[] extractByValues2ColumnBatch(Object[] originalValues) throws CloneNotSupportedException {
        int primaryAttachmentIndex = getPrimaryIndex(originalValues);
        List list = new ArrayList();
        if (primaryAttachmentIndex == -1) {
            BatchDMLColumnValues columnValues = new BatchDMLColumnValues();
            list.add(columnValues);
            addDMLConfig2List(columnValues, 0, originalValues, list);
        } else {
            addDMLConfig2ListWithPrimary(list, originalValues, primaryAttachmentIndex);
        }
        return (BatchDMLColumnValues[]) list.toArray(new BatchDMLColumnValues[list.size()]);
    }
    
    private int getPrimaryIndex(Object[] valueArray) {
        for (int i = 0; i < valueArray.length; i++) {
            if (isAttachmentGroup(valueArray[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Only the first element is tested, so an array counts as an attachment group whenever it
     * starts with an Attachment.
     */
    private boolean isAttachmentGroup(Object object) {
        return object instanceof FArray && ((FArray) object).length() > 0 && ((FArray) object).elementAt(0) instanceof Attachment;
    }
    
    /**
     * Builds the cartesian product column by column. The first array element goes into the row
     * passed in, and each further element goes into a clone added to list. Recursion then fills
     * the later columns of that row. Clones are taken after the first element's recursion, and the
     * copied later columns are overwritten, so every row ends with a full set of columns.
     */
    private void addDMLConfig2List(BatchDMLColumnValues columnValues, int columnIndex, Object[] originalValues, List list) throws CloneNotSupportedException {
        if (columnIndex >= originalValues.length) {
            return;
        }
        Object temp = originalValues[columnIndex];
        if (temp instanceof FArray) {
            int length = ((FArray) temp).length();
            //如果是空数组使用空串替换
            if(length == 0) {
                ((FArray) temp).add("");
                length++;
            }
            for (int j = 0; j < length; j++) {
                BatchDMLColumnValues currentColumnValues = columnValues;
                Object tempValue = ((FArray) temp).elementAt(j);
                // Element 0 reuses the caller's row, so an array of n elements adds n - 1 rows at
                // this level for each incoming row.
                if (j > 0) {
                    currentColumnValues = (BatchDMLColumnValues) currentColumnValues.clone();
                    list.add(currentColumnValues);
                }
                currentColumnValues.set(columnIndex, tempValue);
                addDMLConfig2List(currentColumnValues, columnIndex + 1, originalValues, list);
            }
        } else {
            columnValues.set(columnIndex, temp);
            addDMLConfig2List(columnValues, columnIndex + 1, originalValues, list);
        }
    }
    
    /**
     * One row per attachment; setDMLConfigValues fills row i with element i of each array column
     * and plain values as they are.
     */
    private void addDMLConfig2ListWithPrimary(List list, Object[] originalValues, int primaryAttachmentIndex) throws CloneNotSupportedException {
        FArray primaryArray = (FArray) originalValues[primaryAttachmentIndex];
        for (int i = 0; i < primaryArray.length(); i++) {
            BatchDMLColumnValues columnValues = new BatchDMLColumnValues();
            list.add(columnValues);
            setDMLConfigValues(columnValues, 0, originalValues, primaryAttachmentIndex, i);
        }
    }
    
    /**
     * Walks the columns left to right for row i. The primary array always yields element i, since
     * i stays below its length.
     */
    private void setDMLConfigValues(BatchDMLColumnValues columnValues, int columnIndex, Object[] originalValues, int primaryAttachmentIndex, int i) throws CloneNotSupportedException {
        if (columnIndex >= originalValues.length) {
            return;
        }
        FArray primaryAttachmentList = (FArray) originalValues[primaryAttachmentIndex];
        Object temp = originalValues[columnIndex];
        if (temp instanceof FArray) {
            int tempListSize = ((FArray) temp).length();
            // A shorter array repeats its last element. With 3 attachments and a 2-element array,
            // rows use elements 0, 1 and 1. An empty array gives an empty string, as in
            // addDMLConfig2List.
            int index = (i < tempListSize) ? i : tempListSize - 1;
            temp = (index < 0) ? "" : ((FArray) temp).elementAt(index);
        }
        columnValues.set(columnIndex, temp);
        columnIndex++;
        setDMLConfigValues(columnValues, columnIndex, originalValues, primaryAttachmentIndex, i);
    }
    
    /**
     * 字段值转换成可进行DML操作的类型，处理公式
     * @param value  字段值
     * @param calculator  计算器
     * @param index  索引
     * @return  返回转换出来的对象
     */
    private Object calculateColumnValue2DML(Object value, Calculator calculator, int index) {
        // Resolves the configured source to a value. Parameters, formulas and widget names are
        // evaluated by the calculator, cells go through resolveVariable, and a ColumnRowGroup is
        // read at its cell for index. An evaluation error is logged and the column becomes null.
        Object columnValue = value;
        if (columnValue instanceof Parameter) {//处理参数
            try {
                columnValue = calculator.evalValue(((Parameter) columnValue).getName());
            } catch (UtilEvalError e) {
                FRLoggerFactory.getLogger().error(e.getMessage(), e);
                return null;
            }
        } else if (columnValue instanceof ColumnRow) {//处理列行值
            columnValue = calculator.resolveVariable(columnValue);
        } else if (columnValue instanceof ColumnRowGroup) {
            columnValue = calculator.resolveVariable(((ColumnRowGroup) columnValue).getColumnRow(index));
        } else if (columnValue instanceof FormulaProvider) {
            try {
                columnValue = calculator.evalValue(((FormulaProvider) columnValue).getContent());
            } catch (UtilEvalError e) {
                FRLoggerFactory.getLogger().error(e.getMessage(), e);
                return null;
            }
        } else if (columnValue instanceof WidgetName) {//处理控件
            try {
                columnValue = calculator.evalValue(((WidgetName) columnValue).getName());
            } catch (UtilEvalError e) {
                FRLoggerFactory.getLogger().error(e.getMessage(), e);
                return null;
            }
        }
        
        Object returnValue;
        // Arrays are copied element by element into a new FArray, so the padding of empty arrays
        // in addDMLConfig2List changes this copy, not the resolved value.
        if (columnValue instanceof FArray) {//处理列字段值为数组的情况(FArray)
            FArray jsArray = new FArray();
            int arrayLength = ((FArray) columnValue).length();
            for (int i = 0; i < arrayLength; i++) {
                Object obj = ((FArray) columnValue).elementAt(i);
                jsArray.add(processStringCharset(obj, calculator));
            }
            returnValue = jsArray;
        } else {
            returnValue = processStringCharset(columnValue, calculator);
        }
        return returnValue;
    }
    
    private Object processStringCharset(Object columnValue, Calculator calculator) {
        Object returnValue;
        //若设置了$$_NEWCHAR和$$_ORIGINALCHAR，按新编码取字节再以原编码重新解码字符串
        if (columnValue instanceof String
                && calculator.resolveVariable("$$_NEWCHAR") != null
                && calculator.resolveVariable("$$_ORIGINALCHAR") != null) {
            try {
                returnValue = new String(((String) columnValue).getBytes((String) calculator.resolveVariable("$$_NEWCHAR")),
                        (String) calculator.resolveVariable("$$_ORIGINALCHAR"));
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is logged and the string is kept unchanged.
                FRLoggerFactory.getLogger().error(e.getMessage(), e);
                returnValue = columnValue;
            }
        } else {
            returnValue = columnValue;
        }
        return returnValue;
    }
    
    /**
     * A row is marked for deletion when any key column reports isDeleted for the current
     * calculator state; non-key columns are not checked.
     */
    private boolean doDelete(Calculator calculator) {
        boolean doDelete = false;
        for (int i = 0; i < getColumnConfigCount(); i++) {
            ColumnConfig config = getColumnConfig(i);
            if (config.isKey() && config.isDeleted(calculator)) {
                doDelete = true;
                break;
            }
        }
        return doDelete;
    }
    
    /**
     * 计算成功条数.
     * @param updateCounts JDBC结果
     * @return 结果
     */
    protected int calSuccessCount(int[] updateCounts) {
        // Counts statements JDBC reports as done: any count of 0 or more, or SUCCESS_NO_INFO (-2).
        // EXECUTE_FAILED (-3) is not counted, so {1, 0, -2, -3} gives 3; a null array gives 0.
        int retcount = 0;
        if (updateCounts == null) {
            return retcount;
        }
        
        for (int cnt : updateCounts) {
            if (cnt >= 0 || cnt == Statement.SUCCESS_NO_INFO) {
                retcount++;
            }
        }
        return retcount;
    }
    
    /**
     * Adds one entry per key column, in config order, with that column's value, so originalValues
     * must be indexed like the column configs. Returns null only when no column is a key, which
     * depends on the key flags alone, not on the values.
     */
    protected Where generateWhereNew(Connection conn, Object[] originalValues) {
        Where where = null;
        for (int i = 0; i < getColumnConfigCount(); i++) {
            ColumnConfig cc = getColumnConfig(i);
            if (cc.isKey()) {
                if (where == null) {
                    where = new Where();
                }
                String colName = cc.getColumnName();
                where.addColumn(colName, getColumnType(colName, conn), 0, originalValues[i]);
            }
        }
        return where;
    }
    
    /**
     * One expanded row of column values, indexed like the column configs.
     */
    public static class BatchDMLColumnValues implements Serializable, Cloneable {
        private ArrayList values = new ArrayList();
        
        /**
         * Pads with nulls so any index can be set in any order. FRFile values are stored as their
         * bytes.
         */
        protected void set(int columnIndex, Object value) {
            while (columnIndex >= values.size()) {
                values.add(null);
            }
            if (value instanceof FRFile) {
                values.set(columnIndex, ((FRFile) value).getBytes());
            } else {
                values.set(columnIndex, value);
            }
        }
        
        public Object get(int columnIndex) {
            return values.get(columnIndex);
        }
        
        protected int size() {
            return values.size();
        }
        
        protected Object[] toArray() {
            return values.toArray();
        }
        
        @Override
        public Object clone() throws CloneNotSupportedException {
            BatchDMLColumnValues batchDMLColumnValues = (BatchDMLColumnValues) super.clone();
            batchDMLColumnValues.values = new ArrayList();
            int size = this.size();
            for (int i = 0; i < size; i++) {
                batchDMLColumnValues.set(i, StableUtils.cloneObject(this.get(i)));
            }
            return batchDMLColumnValues;
        }
    }
    
    /**
     * Buffers ColumnValuesEntry rows across run calls. runBatch submits them, runs the submit
     * jobs unless every entry ignores updates, then starts a new buffer and clears kvMap.
     */
    class BatchSubmitter implements DBWriteAction {
        Connection conn;
        List<ColumnValuesEntry> columnValuesEntryList = new ArrayList<ColumnValuesEntry>();
        /**
         * Column name to value for rows accepted since the last flush, with later rows overwriting
         * earlier ones. It is created only when submit jobs exist, and runBatch resets it to null.
         */
        Map kvMap = null;
        
        public BatchSubmitter(Connection conn) {
            this.conn = conn;
        }
        
        /**
         * rowCount is not read; rowIndex selects the ColumnRowGroup cell. Each expanded row with
         * some non-null value that passes passCondition is buffered with its delete and modified
         * flags; any other row goes to dealWithIllegal.
         */
        public void run(int rowCount, Calculator calculator, int rowIndex) throws Exception {
            if (getSubmitJobCount() > 0 && kvMap == null) {
                kvMap = new HashMap();
            }
            BatchDMLColumnValues[] batchColumnValuesArray = rebuildDMLConfig(calculator, rowIndex);
            
            for (BatchDMLColumnValues columnValues : batchColumnValuesArray) {
                Object[] originalValues = columnValues.toArray();
                if (!isAllNull(originalValues) && passCondition(originalValues, calculator)) {
                    // 把列的值和对应列名保存到参数map，保存提交后参数
                    if (kvMap != null) {
                        int size = getColumnConfigCount();
                        for (int i = 0; i < size; i++) {
                            kvMap.put(getColumnConfig(i).getColumnName(), originalValues[i]);
                        }
                    }
                    // runBatch skips the submit jobs when every buffered entry has this flag
                    // false.
                    boolean isModified = !isIgnoreUpdateInner(calculator);
                    
                    boolean doDelete = doDelete(calculator);
                    columnValuesEntryList.add(new ColumnValuesEntry(originalValues, doDelete, isModified));
                } else {
                    dealWithIllegal(conn, calculator);
                }
            }
        }
        private void runBatch(Calculator calculator) throws Exception {
            if(columnValuesEntryList.size() == 0) {
                return;
            }
            // The write comes first, and the count it returns is not used here.
            dmlSubmitBatchNew(conn, calculator, columnValuesEntryList);
            boolean allFalse = true;
            for (ColumnValuesEntry entry : columnValuesEntryList) {
                if (entry.isModified()) {
                    allFalse = false;
                    break;
                }
            }
            if (allFalse) {
                columnValuesEntryList = new ArrayList<ColumnValuesEntry>();
                kvMap = null;
                return;
            }
            // The accepted rows' values become named parameters for the jobs. P_TAG is taken off
            // the calculator while the jobs run and put back afterwards if it was set.
            ParameterMapNameSpace pmns = ParameterMapNameSpace.create(kvMap);
            calculator.pushNameSpace(pmns);
            Object bufP = calculator.getAttribute(P_TAG);
            
            calculator.removeAttribute(P_TAG);
            int size = getSubmitJobCount();
            for (int i = 0; i < size; i++) {
                getSubmitJob(i).getSubmitJob().doJob(calculator);
            }
            if (bufP != null) {
                calculator.setAttribute(P_TAG, bufP);
            }
            calculator.removeNameSpace(pmns);
            // Starts a new list, leaving the one passed to dmlSubmitBatchNew untouched. kvMap goes
            // back to null so the next run call creates a fresh map when jobs exist.
            columnValuesEntryList = new ArrayList<ColumnValuesEntry>();
            kvMap = null;
        }
        public boolean isDynamic() {
            return false;
        }
        
        /**
         * Primitive.NULL counts as empty just like null, and a row with no columns counts as all
         * null.
         */
        private boolean isAllNull(Object[] originalValues) {
            for (int i = 0; i < originalValues.length; i++) {
                if ((originalValues[i] != null) && (originalValues[i] != Primitive.NULL)) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Evaluates the condition on a one-row table built from this row and the column names. The
         * row passes when exactly one row index comes back.
         */
        private boolean passCondition(Object[] originalValues, Calculator calculator) {
            if (getCondition() != null) {
                Condition cond = getCondition();
                List list = new ArrayList();
                list.add(originalValues);
                String[] colNames = new String[getColumnConfigCount()];
                for (int i = 0; i < getColumnConfigCount(); i++) {
                    colNames[i] = getColumnConfig(i).getColumnName();
                }
                int[] result = cond.evalTableData(new SimpleDataModel(list, colNames), new int[]{0}, 0, calculator);
                if (result != null && result.length == 1) {
                    return true;
                }
            }
            return false;
        }
    }
}
