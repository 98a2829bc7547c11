/*
 * Replacement of another module's code: the base of the portal's list cards. A card lists, newest
 * first, the records that pass qFilter in its entry "entryentity" (each row's "billid" and
 * "title"); the records are those of pageKey, or of the entity a query page ("..._query") shows.
 * A row clicked opens pageKey in showType on that record (custom parameter "noticeId" too, which
 * a query page reads); "more" opens the list of the records.
 */
package kd.scm.common.parent;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;

public class ScmCardTplPlugin extends AbstractFormPlugin implements RowClickEventListener {
    protected String pageKey;
    protected ShowType showType = ShowType.MainNewTabPage;
    protected QFilter qFilter;

    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = getControl("entryentity");
        grid.addRowClickListener(this);
        addClickListeners("more");
    }

    /** Audited notices published to the card of that form id (their "showcard"). */
    protected void setNoticeFilter(String entityId) {
        qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and("showcard", "=", entityId);
    }

    private String entity() {
        return pageKey.endsWith("_query") ? pageKey.substring(0, pageKey.length() - "_query".length()) : pageKey;
    }

    @Override
    public void afterBindData(EventObject e) {
        getModel().deleteEntryData("entryentity");
        for (DynamicObject record : BusinessDataServiceHelper.load(entity(), "id", qFilter == null ? null : qFilter.toArray(), "id desc")) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("billid", record.getPkValue(), row);
            String title = record.getString("noticetitle");
            getModel().setValue("title", title != null ? title : record.getString("name"), row);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        Object id = getModel().getValue("billid", e.getRow());
        OpenFormUtil.openBillPage(getView(), pageKey, id, BillOperationStatus.VIEW, showType,
                Collections.singletonMap("noticeId", String.valueOf(id)), null);
    }

    @Override
    public void click(EventObject e) {
        if ("more".equals(((Control) e.getSource()).getKey())) {
            OpenFormUtil.openListPage(getView(), entity(), showType, null, qFilter, null);
        }
    }
}
