/*
 * Replacement of another module's code: exports a workbook described by an ExcelDataEntity. The
 * columns are the fields of the form's entry (from its metadata); the file is an .xlsx workbook
 * (written by Apache POI) in a temporary folder and handed to the user to download.
 */
package kd.scm.common.util.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.MemoryStore;
import kd.scm.common.util.DynamicObjectUtil;

public class ExcelUtil {
    /** The column keys: the fields of the entry, in their order. */
    public static void setColumn(ExcelDataEntity data) throws IOException {
        IDataEntityProperty entry = MemoryStore.type(data.getEntityKey()).getProperty(data.getEntryKey());
        data.setColumnKeyList(entry instanceof EntryProp
                ? DynamicObjectUtil.getEntryentityProperties(((EntryProp) entry).getDynamicCollectionItemPropertyType()) : new ArrayList<>());
    }

    /** Writes the workbook (through Apache POI), the header as the first row of the first sheet, and hands it to the user. */
    public static void exportExcel(IFormView view, ExcelDataEntity data) throws IOException {
        File file = new File(Files.createTempDirectory("export").toFile(), data.getFileName());
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < data.getSheets().size(); i++) {
                Sheet sheet = workbook.createSheet("Sheet" + (i + 1));
                Map<Integer, List<String>> rows = new TreeMap<>(data.getSheets().get(i));
                if (i == 0 && !rows.containsKey(0)) {
                    rows.put(0, data.getExcelHeader());
                }
                for (Map.Entry<Integer, List<String>> row : rows.entrySet()) {
                    Row r = sheet.createRow(row.getKey());
                    for (int c = 0; c < row.getValue().size(); c++) {
                        r.createCell(c).setCellValue(row.getValue().get(c));
                    }
                }
            }
            workbook.write(out);
        }
        view.download(file.toURI().toString());
    }
}
