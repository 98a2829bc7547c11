/*
 * Shows a supplier's current and historical grades in two entry grids, which are filled when the
 * "supgradeinfo" tab is selected. Current grades come from a business service call. History merges
 * two queries covering the last two years: external grade entry bills and internal score reports,
 * both limited to the organizations the user may view. initEntry copies values into each grid
 * column whose name contains "grade_", and it tags each history row with source type A or B. A
 * hyperlink click on a source column uses that tag to open the matching bill read-only in a new
 * tab.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;

public class SrmSupGradeTabEdit extends AbstractBasePlugIn implements TabSelectListener, HyperLinkClickListener {

    /**
     * Key of the tab container whose selection triggers loading of the grade data.
     */
    private static final String TABAP = "tabap";

    /**
     * Only the tab is checked for null; both entry grids are required on the form, and both route
     * hyperlink clicks to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab) this.getView().getControl(TABAP);
        if (Objects.nonNull(tab)) {
            tab.addTabSelectListener(this);
        }
        EntryGrid supgradeentrygrid = (EntryGrid) this.getControl("supgradeentry");
        supgradeentrygrid.addHyperClickListener(this::hyperLinkClick);

        EntryGrid historysupgradeentry = (EntryGrid) this.getControl("historysupgradeentry");
        historysupgradeentry.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("supgradeinfo".equals(tabKey)) {
            // The supplier id and this permission org list feed the current-grade service call and
            // both history queries.
            long bdsupplier = this.getModel().getDataEntity().getLong("supplier.id");
            List<Long> orgs = OrgUtil.getAllViewPermissionOrgs("bd_suppliergrade");
            // The service call returns the current grades as a collection, which is cast directly
            // for initEntry.
            DynamicObjectCollection supgrades = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("bd", "pbd",
                    "PbdSupplierGradeService", "querySupplierGrade", new Object[]{bdsupplier, orgs});
            initEntry(supgrades, "supgradeentry");

            //查询历史数据
            DynamicObjectCollection gradeHistoryData = queryGradeHistoryData(orgs, bdsupplier);
            DynamicObjectCollection scoreRptHistoryData = queryScoreRptHistoryData(orgs, bdsupplier);
            // The history grid is reloaded only when both queries return non-null results;
            // external rows come first and score report rows are appended after them, otherwise
            // the grid keeps its previous content.
            if (Objects.nonNull(gradeHistoryData) && Objects.nonNull(scoreRptHistoryData)) {
                gradeHistoryData.addAll(scoreRptHistoryData);
                initEntry(gradeHistoryData, "historysupgradeentry");
            }
        }
    }

    /**
     * Clears the entry and refills it between beginInit and endInit; endInit and updateView run on
     * both branches, so empty input leaves the grid cleared and redrawn.
     */
    private void initEntry(DynamicObjectCollection supgradeData, String entryName) {
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryName);
        // 没有评级数据时不处理
        if (!CollectionUtils.isEmpty(supgradeData)) {
            TableValueSetter vs = new TableValueSetter();
            // 获取标准单据体的所有的key
            DataEntityPropertyCollection properties =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties();
            // Target column names come from the entry's own type, so only columns the grid defines
            // can be filled.
            List<String> props = properties.stream().map(x -> x.getName()).collect(Collectors.toList());

            //遍历返回的数据
            for (int i = 0; i < supgradeData.size(); i++) {
                DynamicObject supgrade = supgradeData.get(i);
                supgrade.getDataEntityType().getName();
                // 获取当前行数据的所有的key
                List<String> supgradeNames =
                        supgrade.getDataEntityType().getProperties().stream().map(x -> x.getName()).collect(Collectors.toList());
                // 遍历所有的标准单据字段给当前行判断赋值
                for (String prop : props) {
                    if ("seq".equals(prop)) {
                        // Sequence numbers are 1-based: row index 0 gets seq 1.
                        vs.set("seq", i + 1, i);
                    }
                    if ("historysupgradeentry".equals(entryName)) {
                        // Only the external grade query selects "id", so its rows are tagged "A"
                        // and score report rows are tagged "B".
                        if (supgradeNames.contains("id")) {
                            vs.set("hgrade_sourcetype", "A", i);
                        } else {
                            vs.set("hgrade_sourcetype", "B", i);
                        }
                    }

                    // The column name is split on "grade_": "hgrade_source" gives ["h","source"],
                    // so the value is read from "source"; "grade_evagrade" reads "evagrade"; a
                    // column without "grade_" yields one element and is skipped.
                    String[] grade_s = prop.split("grade_");
                    // "hgrade_sourcetype" maps to "sourcetype", which neither query selects, so
                    // the tag set above is never overwritten.
                    if (grade_s.length > 1 && supgradeNames.contains(grade_s[1])) { // 行对象包含字段
                        Object value = supgrade.get(grade_s[1]);
                        // Null source values are not written, so those cells stay empty.
                        if (Objects.nonNull(value)) {
                            vs.set(prop, value, i);
                        }
                    }
                }
            }
            // 填充单据体数据 绑定数据
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(entryName, vs);
            this.getModel().endInit();
            this.getView().updateView(entryName);
        } else {
            this.getModel().endInit();
            this.getView().updateView(entryName);
            BizLog.log(" initEntry gradeData is null");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The data-change check is turned off so that closing the form does not prompt about grid
        // rows filled programmatically.
        e.setCheckDataChange(Boolean.FALSE);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("grade_source".equals(fieldName)) {
            clickHyper(rowIndex, "supgradeentry", "grade_sourcetype", "grade_source");
        }
        if ("hgrade_source".equals(fieldName)) {
            clickHyper(rowIndex, "historysupgradeentry", "hgrade_sourcetype", "hgrade_source");
        }
    }

    /**
     * Looks up the clicked row by index, then finds a bill by its number: type "A" searches
     * bd_suppliergrade_enter and type "B" searches srm_scorerpt. A blank number, any other type,
     * or no matching bill opens nothing; a match opens in view mode in a new main tab.
     */
    public void clickHyper(int rowIndex, String entryName, String sourcetype, String source) {

        DynamicObjectCollection supgradeentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        if (!CollectionUtils.isEmpty(supgradeentry)) {
            DynamicObject dynamicObject = supgradeentry.get(rowIndex);
            if (Objects.nonNull(dynamicObject)) {
                String grade_sourcetype = dynamicObject.getString(sourcetype); // A外部评级，B内部评级
                String grade_source = dynamicObject.getString(source);  //对应的单据编号
                if ("A".equals(grade_sourcetype) && !StringUtils.isEmpty(grade_source)) {
                    DynamicObject dynamicObjectdb = QueryServiceHelper.queryOne("bd_suppliergrade_enter", "id",
                            new QFilter[]{new QFilter("billno", "=", grade_source)});
                    if (Objects.nonNull(dynamicObjectdb)) {
                        OpenFormUtil.openBillPage(this.getView(), "bd_suppliergrade_enter", dynamicObjectdb.get("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                    }
                } else if ("B".equals(grade_sourcetype) && !StringUtils.isEmpty(grade_source)) {
                    //打开对应内部评级页面
                    DynamicObject dynamicObjectdb = QueryServiceHelper.queryOne("srm_scorerpt", "id",
                            new QFilter[]{new QFilter("billno", "=", grade_source)});
                    if (Objects.nonNull(dynamicObjectdb)) {
                        OpenFormUtil.openBillPage(this.getView(), "srm_scorerpt", dynamicObjectdb.get("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                    }
                }

            }
        }

    }

    /**
     * 查询外部评级历史数据
     *
     * @param bdsupplierid 供应商
     */
    public DynamicObjectCollection queryGradeHistoryData(List<Long> orgs, Long bdsupplierid) {
        // Keeps bills in the visible orgs for this supplier with billstatus "C", created within
        // the two years up to now, inclusive at both ends; if now is 10 March, bills created from
        // 10 March two years earlier onward qualify.
        QFilter qFilter = new QFilter("org.id", "in", orgs);
        qFilter.and(new QFilter("bdsupplier.id", "=", bdsupplierid));
        qFilter.and(new QFilter("billstatus", "=", "C"));

        Date today = TimeServiceHelper.now();
        Date twoYearsBefore = KDDateUtils.addYears(today, -2);
        qFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        qFilter.and(new QFilter("createtime", "<=", today));

        // Fields are read from entryentity lines, so one bill can yield several rows; the aliases
        // match the suffixes that initEntry looks up after "grade_".
        DynamicObjectCollection bd_suppliergrade_enter =
                QueryServiceHelper.query("bd_suppliergrade_enter",
                        "id,billno as source,createtime,org,entryentity.category as category,entryentity.evagrade as evagrade,entryentity.datetimefrom as datetimefrom,entryentity.datetimeto as datetimeto", new QFilter[]{qFilter});
        return bd_suppliergrade_enter;

    }
    /**
     * 查询内部评级历史数据
     *
     * @param bdsupplierid 供应商
     */
    public DynamicObjectCollection queryScoreRptHistoryData(List<Long> orgs, Long bdsupplierid) {
        Date today = TimeServiceHelper.now();
        Date twoYearsBefore = KDDateUtils.addYears(today, -2);

        QFilter scorptQFilter = new QFilter("org.id", "in", orgs);
        scorptQFilter.and(new QFilter("supplier.id", "=", bdsupplierid));
        // Only reports with bizstatus "G" whose scheme has synsupgrade enabled are kept, within
        // the same two-year window as the external query.
        scorptQFilter.and(new QFilter("bizstatus", "=", "G"));
        scorptQFilter.and(new QFilter("scheme.synsupgrade", "=", Boolean.TRUE));
        scorptQFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        scorptQFilter.and(new QFilter("createtime", "<=", today));

        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt",
                        "org,createtime,billno as source,datetimefrom,datetimeto,auditgrade as evagrade,category", new QFilter[]{scorptQFilter});
        return srm_scorerpt;
    }


}
