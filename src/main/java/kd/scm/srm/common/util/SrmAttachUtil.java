/*
 * Folders of attachments to download: a supplier's uploaded files (the rows of an attachment
 * field, each holding its bd_attachment record with name and url) in a folder named after the
 * supplier.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.BatchDownloadRequest;

public class SrmAttachUtil {
    /** A folder of that name holding the attachments of the field's rows. */
    public static BatchDownloadRequest.Dir buildAttachDir(DynamicObjectCollection attachments, String dirName) {
        List<BatchDownloadRequest.File> files = new ArrayList<>();
        for (DynamicObject row : attachments) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment != null) {
                files.add(new BatchDownloadRequest.File(attachment.getString("name"), attachment.getString("url")));
            }
        }
        BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(dirName);
        dir.setFiles(files.toArray(new BatchDownloadRequest.File[0]));
        return dir;
    }
}
