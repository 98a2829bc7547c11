/* Stand-in of the host platform: applications' metadata; an application's id is its number here. */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
