/*
 * Replacement of another module's code: exports a workbook described by an ExcelDataEntity. The
 * columns are the fields of the form's entry (from its metadata); the file is an .xlsx workbook
 * written to a temporary folder and handed to the user to download.
 */
package kd.scm.common.util.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.MemoryStore;

public class ExcelUtil {
    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String RELS = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String DOC_RELS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** The column keys: the fields of the entry, in their order. */
    public static void setColumn(ExcelDataEntity data) throws IOException {
        List<String> keys = new ArrayList<>();
        IDataEntityProperty entry = MemoryStore.type(data.getEntityKey()).getProperty(data.getEntryKey());
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                keys.add(p.getName());
            }
        }
        data.setColumnKeyList(keys);
    }

    /** Writes the workbook, the header as the first row of the first sheet, and hands it to the user. */
    public static void exportExcel(IFormView view, ExcelDataEntity data) throws IOException {
        File file = new File(Files.createTempDirectory("export").toFile(), data.getFileName());
        StringBuilder types = new StringBuilder();
        StringBuilder sheets = new StringBuilder();
        StringBuilder sheetRels = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 1; i <= data.getSheets().size(); i++) {
                types.append("<Override PartName=\"/xl/worksheets/sheet").append(i).append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
                sheets.append("<sheet name=\"Sheet").append(i).append("\" sheetId=\"").append(i).append("\" r:id=\"rId").append(i).append("\"/>");
                sheetRels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(DOC_RELS).append("/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
                Map<Integer, List<String>> rows = new TreeMap<>(data.getSheets().get(i - 1));
                if (i == 1 && !rows.containsKey(0)) {
                    rows.put(0, data.getExcelHeader());
                }
                put(zip, "xl/worksheets/sheet" + i + ".xml", "<worksheet xmlns=\"" + MAIN + "\"><sheetData>" + rows(rows) + "</sheetData></worksheet>");
            }
            put(zip, "[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                    + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                    + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                    + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                    + types + "</Types>");
            put(zip, "_rels/.rels", "<Relationships xmlns=\"" + RELS + "\"><Relationship Id=\"rId1\" Type=\"" + DOC_RELS
                    + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
            put(zip, "xl/workbook.xml", "<workbook xmlns=\"" + MAIN + "\" xmlns:r=\"" + DOC_RELS + "\"><sheets>" + sheets + "</sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"" + RELS + "\">" + sheetRels + "</Relationships>");
        }
        view.download(file.toURI().toString());
    }

    private static String rows(Map<Integer, List<String>> rows) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<Integer, List<String>> row : rows.entrySet()) {
            xml.append("<row r=\"").append(row.getKey() + 1).append("\">");
            for (String value : row.getValue()) {
                xml.append("<c t=\"inlineStr\"><is><t>").append(escape(value)).append("</t></is></c>");
            }
            xml.append("</row>");
        }
        return xml.toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
