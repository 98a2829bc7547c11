/*
 * Guards saving of a portal component configuration form. Before the "save" operation runs, it
 * counts the entry rows by component group name. It cancels the save when there is no theme row or
 * when any tracked group appears more than once. Otherwise it makes sure at least one stored
 * configuration stays enabled. registerListener hooks the "tbmain" toolbar, beforeDoOperation runs
 * the checks, and keepOneEnable is called only when no group is duplicated.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmEnableCheck extends AbstractFormPlugin implements ItemClickListener {

    private static final String ENABLE = "enable";
    /**
     * Entity whose stored records are searched for an enabled configuration.
     */
    private static final String SRM_COMPCONFIG = "srm_compconfig";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加工具栏按钮事件监听
        this.addItemClickListeners(new String[] { "tbmain" });
    }

    /**
     * 保存前检查是否存在可用配置，没有则将当前配置置为可用
     *
     */
    private void keepOneEnable() {
        String inquiryFields = "id,enable";
        QFilter filter1 = new QFilter("enable", "=", "1");
        // Only whether the result is empty matters: it holds every stored configuration whose
        // enable value is "1", newest id first.
        DynamicObjectCollection inquiryobjs = QueryServiceHelper.query(SRM_COMPCONFIG, inquiryFields,
                new QFilter[]{filter1}, "id desc");
        // When no stored configuration is enabled, the form being saved is switched to enabled, so
        // at least one enabled record exists after this save.
        if (inquiryobjs.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("当前无可用配置，可用状态已默认保存为“可用”。", "SrmEnableCheck_1", "scm-srm-formplugin", new Object[0]));
            this.getModel().setValue("enable", "1");
        }
        // Refreshes the view so the enable value changed in the model shows on screen.
        this.getView().updateView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Reads the operation key from the event source; only "save" is checked, and every other
        // operation passes through untouched.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
                IDataModel model = this.getModel();
                // One counter per known group name; a value above 1 means a duplicate. For
                // example, two rows in the "logo" group give logotime = 2, and the save is
                // cancelled.
                int time = 0;
                int logotime = 0;
                int compcarousel = 0;
                int tender = 0;
                int login = 0;
                int relust = 0;
                int inquiry = 0;
                int bidding = 0;
                int contact = 0;
                int link = 0;
                int about = 0;
                int enterprise = 0;
                int language = 0;
                DynamicObject component = (DynamicObject) model.getValue("component");
                // A missing theme component cancels the save at once, and the entry rows are not
                // examined.
                if (component == null) {
                    this.getView().showMessage(ResManager.loadKDString("主题未添加，无法保存。", "SrmEnableCheck_2", "scm-srm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                if (component != null) {
                    DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                    if (entryEntity.size() > 0) {
                        boolean cantheme = false;
                        for (int i = 0; i < entryEntity.size(); i++) {
                            DynamicObject dynamicObject = entryEntity.get(i);
                            // The group name is read through the row's component reference. Rows
                            // without a name are skipped, and names matching none of the groups
                            // are ignored.
                            String name = dynamicObject.getString("component.group.name");
                            if (null != name) {
                                // Names are compared with localized text from ResManager, so a
                                // match depends on the resource text for the current language;
                                // "logo" is compared literally.
                                if ((ResManager.loadKDString("主题配置", "SrmEnableCheck_3",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    // cantheme records that at least one theme row exists, while
                                    // time counts how many there are.
                                    cantheme = true;
                                    time++;
                                } else if ("logo".equals(name)) {
                                    logotime++;
                                } else if ((ResManager.loadKDString("门户轮播图", "SrmEnableCheck_4",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    compcarousel++;
                                } else if ((ResManager.loadKDString("招标中心", "SrmEnableCheck_5",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    tender++;
                                } else if ((ResManager.loadKDString("登录背景图", "SrmEnableCheck_6",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    login++;
                                } else if ((ResManager.loadKDString("结果公告", "SrmEnableCheck_7",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    relust++;
                                } else if ((ResManager.loadKDString("询价中心", "SrmEnableCheck_8",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    inquiry++;
                                } else if ((ResManager.loadKDString("竞价中心", "SrmEnableCheck_9",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    bidding++;
                                } else if ((ResManager.loadKDString("联系我们", "SrmEnableCheck_10",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    contact++;
                                } else if ((ResManager.loadKDString("友情链接", "SrmEnableCheck_11",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    link++;
                                } else if ((ResManager.loadKDString("关于我们", "SrmEnableCheck_12",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    about++;
                                } else if ((ResManager.loadKDString("企业信息", "SrmEnableCheck_13",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    enterprise++;
                                } else if ((ResManager.loadKDString("多语言配置", "SrmEnableCheck_14",
                                        "scm-srm-formplugin", new Object[0])).equals(name)) {
                                    language++;
                                }
                            }
                        }
                        // Without a theme row the save is cancelled, but the duplicate check below
                        // still runs.
                        if (!cantheme) {
                            this.getView().showMessage(ResManager.loadKDString("主题未添加，无法保存。", "SrmEnableCheck_2", "scm-srm-formplugin", new Object[0]));
                            e.setCancel(true);
                        }

                        if (time > 1 || logotime > 1 || compcarousel > 1 || tender > 1 || login > 1 || relust > 1 || inquiry > 1 || bidding > 1 || contact > 1 || link > 1 || about > 1 || enterprise > 1 || language > 1) {
                            this.getView().showMessage(ResManager.loadKDString("每种组件类型只能新增一条，无法保存。", "SrmEnableCheck_15",
                                    "scm-srm-formplugin", new Object[0]));
                            e.setCancel(true);
                        } else {
                            // Reached only when every group appears at most once.
                            this.keepOneEnable();
                        }
                    } else {
                        // An empty entry list is treated the same as a missing theme.
                        this.getView().showMessage(ResManager.loadKDString("主题未添加，无法保存。", "SrmEnableCheck_2", "scm-srm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;

        }

    }

}
