/* Stand-in of the host platform: a multi-language text as a field of an object keeps it. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }
}
