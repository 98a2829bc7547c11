/* Replacement of another module's code: puts attachments in folders of one zip to download. */
package kd.scm.pds.common.util;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.BatchDownloadRequest;

public class AttachBatchDownloadUtils {
    /** A temporary url that downloads the folders as one zip of that name, valid for the timeout (seconds). */
    public static String buildDownloadTempUrl(String zipName, List<BatchDownloadRequest.Dir> dirs, int timeout) {
        BatchDownloadRequest request = new BatchDownloadRequest(zipName);
        request.setDirs(dirs.toArray(new BatchDownloadRequest.Dir[0]));
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, request, timeout);
    }
}
