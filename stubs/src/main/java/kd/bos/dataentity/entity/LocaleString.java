/* Stand-in of the host platform: a text in the current language. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        setLocaleValue(localeValue);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    public String getLocaleValue() {
        return get(LOCALE);
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    /** The text in the language named. */
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
