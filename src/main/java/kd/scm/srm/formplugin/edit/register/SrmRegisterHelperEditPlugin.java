/*
 * Shows a registration help form and reports back to the form that opened it. Before the form
 * opens, the IDs of every srm_srmhelp record matching the passed registerType with status 1 and
 * billstatus C are joined into the noticeId parameter, and the scroll marker is set. Later
 * handlers read that marker to enable a toolbar button and request a client callback, which loads
 * an extra script. A toolbar click returns a FormShowParameter carrying isfinish, and close for
 * bar_close, then closes the view.
 */
package kd.scm.srm.formplugin.edit.register;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * 注册辅助说明
 */
public class SrmRegisterHelperEditPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");  // 工具栏
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter source = this.getView().getFormShowParameter();
        Map<String, Object> customParams = source.getCustomParams();
        // The scroll marker enables bar_disable_display; without it, bar_disable_display2 is
        // hidden instead.
        if(customParams.containsKey("scroll")){
            this.getView().setEnable(Boolean.TRUE, "bar_disable_display");
        }else{
            this.getView().setVisible(false, "bar_disable_display2");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Object registerType = e.getFormShowParameter().getCustomParams().get("registerType");
        // The marker is written whether or not registerType is present, so the query below is
        // optional but the marker is not.
        e.getFormShowParameter().getCustomParams().put("scroll", true);
        if(registerType != null){
            QFilter qFilter = new QFilter("biztype", "=", registerType);
            qFilter.and(new QFilter("status", "=", "1"));
            qFilter.and(new QFilter("billstatus", "=", "C"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_srmhelp", "id,necessaryreg",new QFilter[]{qFilter});
            //拼接ID
            StringBuilder sb = new StringBuilder();
            // Every ID is followed by a comma, so rows 11 and 12 give "11,12,"; no matching rows
            // give an empty noticeId.
            for (DynamicObject row : dynamicObjects) {
                sb.append(row.getString("id")).append(",");
            }
            e.getFormShowParameter().getCustomParams().put("noticeId", sb.toString());
        }
        super.preOpenForm(e);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);
        String key = evt.getItemKey();
        // isfinish marks the step done. bar_close also sets close, which
        // SrmRegisterNavEditPlugin.closedCallBack checks first when deciding between closing and
        // advancing a step.
        if("bar_disable_display".equals(key) || "bar_close".equals(key)){
            FormShowParameter fsp = new FormShowParameter();
            fsp.getCustomParams().put("isfinish",true);
            if("bar_close".equals(key)){
                fsp.getCustomParams().put("close",true);
            }
            this.getView().returnDataToParent(fsp);
            this.getView().close();
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter source = this.getView().getFormShowParameter();
        Map<String, Object> customParams = source.getCustomParams();
        if(customParams.containsKey("scroll")) {
            // The callback name registered here must match the name compared in clientCallBack.
            this.getView().addClientCallBack("clientCallBack");
        }
    }


    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();

        if(StringUtils.equals("clientCallBack", name)){

            // The script path is resolved under the current domain context URL.
            String jspath = UrlService.getDomainContextUrl()+"/kingdee/pur/srmportal/js/srmreghelp.js";

            this.getView().executeClientCommand("loadThirdPartyJS",new Object[]{jspath });
        }
    }
}
