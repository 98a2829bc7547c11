/*
 * Shows a dialog where the user picks one accordance option from a list supplied by the parent.
 * The dialog then hands the chosen option's value back. beforeBindData fills the dropdown and
 * caches each option's score in the page cache. propertyChanged reads that cache to show the score
 * of the current choice. Clicking btnok returns the selected value and closes the dialog, or shows
 * a tip while nothing is selected.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择符合项;
 * 处理事件：界面的选择事件，将选中的符合项返回父界面
 */
public class SrmSelectAccordancePlugin extends AbstractFormPlugin {
    private static final String BTOK = "btnok";
    private static final String ACCORDANCE = "accordance";

    //注册事件监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button bt = this.getControl(BTOK);
        bt.addClickListener(this);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ComboEdit comboEdit = this.getControl(ACCORDANCE);
        //将参数里面的符合项赋值到下拉框里
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object number = customParams.get("number");
        Object name = customParams.get("name");
        // Each list element maps a caption to an inner map of option value to score, so a missing
        // accordanceList parameter fails at the loop below.
        List<Map<String, Map<String, BigDecimal>>> accordanceList = (List<Map<String, Map<String, BigDecimal>>>) customParams.get("accordanceList");

        this.getModel().setValue("billno", number);
        this.getModel().setValue("name", name);
        List<ComboItem> data = new ArrayList<>();
        Map<String, String> map = new HashMap<>(16);
        for (Map<String, Map<String, BigDecimal>> accordanceMap : accordanceList) {
            Set<Map.Entry<String, Map<String, BigDecimal>>> entries = accordanceMap.entrySet();
            for (Map.Entry<String, Map<String, BigDecimal>> entry : entries) {
                String key = entry.getKey();
                Set<Map.Entry<String, BigDecimal>> entries1 = entry.getValue().entrySet();
                for (Map.Entry<String, BigDecimal> entry1 : entries1) {
                    String key1 = entry1.getKey();
                    BigDecimal value1 = entry1.getValue();
                    // Every inner entry becomes one combo item captioned with the outer key. For
                    // example, {"Good": {"A": 5, "B": 4}} yields two items captioned "Good" with
                    // values "A" and "B".
                    data.add(new ComboItem(new LocaleString(key), key1));
                    // Scores are stored as strings keyed by option value, e.g. "A" to "5". A value
                    // repeated under another caption overwrites the earlier score.
                    map.put(key1, value1 + "");
                }
            }
        }
        this.getView().getPageCache().put(map);
        comboEdit.setComboItems(data);
    }


    //字段修改后触发的事件
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.equals("accordance")) {
            Object value = this.getModel().getValue("accordance");
            // The selected option value is the cache key, so choosing "A" writes "5" into score.
            String score = value == null ? null : this.getView().getPageCache().get(value.toString());
            this.getModel().setValue("score", score);
        }
    }

    //点击事件
    public void click(EventObject evt) {
        super.click(evt);
        Control bt = (Control) evt.getSource();
        String key = bt.getKey();
        if (key.equals(BTOK)) {
            Object accordance = this.getModel().getValue("accordance");
            if (!Objects.isNull(accordance)) {
                // The combo value itself, e.g. "A", is what the parent receives, not the cached
                // score.
                String score = accordance.toString();
                getView().returnDataToParent(score);
                getView().close();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择符合项值。", "SrmSelectAccordancePlugin_0", "scm-srm-formplugin",
                                new Object[0]));
            }
        }
    }

}
