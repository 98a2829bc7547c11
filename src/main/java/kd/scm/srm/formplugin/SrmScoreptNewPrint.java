/*
 * Builds the custom rows of the "scorerpt" print dataset. It reads the bill number of the
 * srm_scorerpt record being printed, loads the srm_score bill with that same number, and emits one
 * row for each scorer sub-entry under each scoring index entry. Each row repeats the index-level
 * columns next to that scorer's own columns, so an index with three scorers yields three rows.
 * Every value passes through putValue, which drops empty strings, so a blank field is missing from
 * its row rather than stored as empty text.
 */
package kd.scm.srm.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmScoreptNewPrint extends AbstractPrintPlugin{

    /**
     * The engine calls this for each custom data source, but only the dataset named "scorerpt" is
     * filled; any other dataset is left as the event delivered it.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent e) {
        //获取当前单据的数据源类
        CustomDataSource dataSource = e.getDataSource();
        //获取数据源名称
        String dsName=dataSource.getDsName();
        //打印模板dataset名称,为dataSet名称
        if (dsName.equals("scorerpt")) {
            //获取具体行id:若单据头，传单据id；
            Object billid = dataSource.getPkId();
            // The print record's primary key finds the score report, and only its bill number is
            // fetched, because the scoring detail is read from srm_score matched by that number.
            QFilter[] qFilter = {new QFilter("id", "=", billid)};
            //查询评分单的单据编号
            DynamicObject scorerpt=QueryServiceHelper.queryOne("srm_scorerpt", "billno", qFilter);
            String billno=scorerpt.getString("billno");

            //查询参数
            String selectFileds="entry.index,entry.sysscore,entry.indexscore,entry.indexweight,entry.veto," +
                    "entry.manscore,entry.finalscore,subentry.scorer,subentry.value," +
                    "subentry.score,subentry.scorerweight,subentry.scorerscore," +
                    "subentry.note,subentry.scorerveto,subentry.value";
            QFilter[] qFilter1 = {new QFilter("billno", "=", billno)};
            // Loads the score bill with its index entries and their nested scorer sub-entries; the
            // index.* and scorer.name values read below are reached through these referenced
            // properties.
            DynamicObject detailData=BusinessDataServiceHelper.loadSingle("srm_score",selectFileds,qFilter1);
            //获取明细
            //评分指标实体
            DynamicObjectCollection entryCollection=detailData.getDynamicObjectCollection("entry");
            //评分人实体
            DynamicObjectCollection subCollection = null;
            DataRowSet rowDynamicObj = null;
            // Rows are appended to the event's own list, so the print engine sees them without any
            // setter call.
            List<DataRowSet>  objectList = e.getCustomDataRows();

            // Outer loop over index entries, inner loop over their scorers: an index with no
            // scorer sub-entries contributes no row at all.
            for(DynamicObject dynamicObject:entryCollection){
                subCollection=dynamicObject.getDynamicObjectCollection("subentry");
                for(DynamicObject subEntry:subCollection){
                    rowDynamicObj = new DataRowSet();
                    putValue("indextype",dynamicObject.getString("index.indextype.name"),rowDynamicObj);
                    putValue("indexclass",dynamicObject.getString("index.indexclass.name"),rowDynamicObj);
                    putValue("indexscore",dynamicObject.getString("index.score"),rowDynamicObj);
                    // isdeduct becomes a localized yes/no label: the string "false" maps to 否, any
                    // other non-null value maps to 是, and a null value stays null so putValue
                    // leaves the column out.
                    String isdedeuct = null ;
                    Object isdeductobj = dynamicObject.get("index.isdeduct");
                    if(isdeductobj!=null) {
                        if ("false".equals(isdeductobj.toString())) {
                            isdedeuct = ResManager.loadKDString("否","SrmScoreptNewPrint_0", "scm-srm-formplugin");
                        } else {
                            isdedeuct = ResManager.loadKDString("是","SrmScoreptNewPrint_1", "scm-srm-formplugin");
                        }
                    }
                    putValue("isdeduct",isdedeuct,rowDynamicObj);
                    putValue("index",dynamicObject.getString("index.name"),rowDynamicObj);
                    putValue("sysscore",dynamicObject.getString("sysscore"),rowDynamicObj);
                    putValue("weight",dynamicObject.getString("indexweight"),rowDynamicObj);
                    putValue("finalscore",dynamicObject.getString("finalscore"),rowDynamicObj);
                    putValue("veto",subEntry.getString("scorerveto"),rowDynamicObj);
                    putValue("scorer",subEntry.getString("scorer.name"),rowDynamicObj);
                    putValue("scorerweight",subEntry.getString("scorerweight"),rowDynamicObj);
                    putValue("value",subEntry.getString("value"),rowDynamicObj);
                    putValue("scorerscore",subEntry.getString("scorerscore"),rowDynamicObj);
                    putValue("note",subEntry.getString("note"),rowDynamicObj);

                    objectList.add(rowDynamicObj);

                }
            }
        }
    }
    /**
     * Wraps a non-empty string as a TextField under key; null and "" are both skipped, so the
     * template sees such a field as absent.
     */
    private void putValue(String key, String value, DataRowSet obj) {
        // 如果传入的值非空，则以TextField形式将该key-value对添加到obj中
        if (StringUtils.isNotEmpty(value)) {
            obj.put(key, new TextField(value));
        }

    }
}
