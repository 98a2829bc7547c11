/* Stand-in of the host platform: the base of import plug-ins; the import hands it the bills before it saves them. */
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    /** Before the bills are saved; a bill removed from the list is not saved. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
