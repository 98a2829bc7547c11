/*
 * Replacement of another module's code: the description of a workbook to export: its file name,
 * the form and entry it comes from, the column keys, the header, and each sheet's rows by number.
 */
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExcelDataEntity {
    private final List<Map<Integer, List<String>>> sheets = new ArrayList<>();
    private String fileName;
    private String entityKey;
    private String entryKey;
    private List<String> columnKeyList = new ArrayList<>();
    private List<String> excelHeader = new ArrayList<>();

    public void createSheet() {
        sheets.add(new TreeMap<>());
    }

    public void createRow(int sheet, int row) {
        sheets.get(sheet).put(row, new ArrayList<>());
    }

    public void setRowValue(int sheet, List<String> values, int row) {
        sheets.get(sheet).put(row, values);
    }

    public List<Map<Integer, List<String>>> getSheets() {
        return sheets;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public List<String> getExcelHeader() {
        return excelHeader;
    }

    public void setExcelHeader(List<String> excelHeader) {
        this.excelHeader = excelHeader;
    }
}
