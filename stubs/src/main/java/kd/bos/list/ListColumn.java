/* Stand-in of the host platform: a column of a list showing one field. */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean hyperlink;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }
}
