/* Stand-in of the host platform: gives a text with its {0}, {1}, ... arguments filled in. */
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text with its %1, %2, ... arguments filled in. */
    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        String s = text;
        for (int i = args == null ? -1 : args.length - 1; i >= 0; i--) {
            s = s.replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return s;
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        String s = text;
        for (int i = 0; args != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
