/* Stand-in of the host platform: gives a text with its {0}, {1}, ... arguments filled in. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        String s = text;
        for (int i = 0; args != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
