/* Stand-in of the host platform: the languages; the default one is the one texts are kept in. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang defaultLang() {
        return zh_CN;
    }
}
