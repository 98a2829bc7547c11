/*
 * Supplies the "scorerpt" print data source through a print service plugin. From the first
 * requested primary key it reads the report's bill number, loads the srm_score bill with that
 * number, and flattens its scoring index entries and their scorer sub-entries into one row per
 * scorer. The rows are instances of an in-memory DynamicObjectType that declares text and
 * BigDecimal columns, and setDataEntities hands the finished list to the event. Values are set as
 * read, so numeric columns keep their raw values instead of being turned into text.
 */
package kd.scm.srm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* @desc   评分明细表输出
*/
public class SrmScorerptPrint extends AbstractPrintServicePlugin {

    /**
     * Only the data source named "scorerpt" gets custom entities; other data sources keep what the
     * event already holds.
     */
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        if (e.getDataSourceName().equals("scorerpt")) {
            // Rows are built from the first primary key of the request alone.
            Object billid = e.getPkIds().get(0);
            QFilter[] qFilter = {new QFilter("id", "=", billid)};
            DynamicObject scorerpt = QueryServiceHelper.queryOne("srm_scorerpt", "billno", qFilter);
            String billno = scorerpt.getString("billno");
            String selectFileds = "entry.index,entry.sysscore,entry.indexscore,entry.indexweight,entry.veto,"
                    + "entry.manscore,entry.finalscore,subentry.scorer,subentry.value,"
                    + "subentry.score,subentry.scorerweight,subentry.scorerscore,"
                    + "subentry.note,subentry.scorerveto,subentry.value";
            QFilter[] qFilter1 = {new QFilter("billno", "=", billno)};
            // The score bill is found by bill number and comes back with its index entries and
            // their scorer sub-entries.
            DynamicObject detailData = BusinessDataServiceHelper.loadSingle("srm_score", selectFileds, qFilter1);

            //自定义数据集
            DynamicObjectType dt = new DynamicObjectType("srm_scorerpt");
            // The property names registered on this in-memory type are the column names the print
            // template reads from each row.
            dt.registerProperty("indextype", String.class, "", false);
            dt.registerProperty("indexclass", String.class, "", false);
            dt.registerProperty("index", String.class, "", false);
            dt.registerProperty("veto", String.class, "", false);
            dt.registerProperty("isdeduct", String.class, "", false);
            dt.registerProperty("scorer", String.class, "", false);
            dt.registerProperty("note", String.class, "", false);

            // Scores, weights and values are declared as BigDecimal, so the numbers read from the
            // score bill are set on the row as numbers, not text.
            dt.registerProperty("indexscore", BigDecimal.class, "", false);
            dt.registerProperty("sysscore", BigDecimal.class, "", false);
            dt.registerProperty("weight", BigDecimal.class, "", false);
            dt.registerProperty("finalscore", BigDecimal.class, "", false);
            dt.registerProperty("scorerweight", BigDecimal.class, "", false);
            dt.registerProperty("value", BigDecimal.class, "", false);
            dt.registerProperty("scorerscore", BigDecimal.class, "", false);

            //获取明细
            //评分指标实体
            DynamicObjectCollection entryCollection = detailData.getDynamicObjectCollection("entry");
            //评分人实体
            DynamicObjectCollection subCollection = null;
            DynamicObject rowDynamicObj = null;
            // Collected locally and passed to setDataEntities at the end; if no index has scorer
            // sub-entries the list stays empty.
            List<DynamicObject> objectList = new ArrayList<DynamicObject>();

            for (DynamicObject dynamicObject : entryCollection) {
                subCollection = dynamicObject.getDynamicObjectCollection("subentry");
                for (DynamicObject subEntry : subCollection) {
                    // Each scorer gets a new row of the custom type, and the index-level values
                    // are repeated on every one of that index's rows.
                    rowDynamicObj = new DynamicObject(dt);
                    rowDynamicObj.set("indextype", dynamicObject.get("index.indextype.name"));
                    rowDynamicObj.set("indexclass", dynamicObject.get("index.indexclass.name"));
                    rowDynamicObj.set("indexscore", dynamicObject.get("index.score"));
                    // The string "false" becomes 否, any other non-null value becomes 是, and null
                    // stays null, so the isdeduct column is empty on the row.
                    String isdedeuct = null;
                    Object isdeductobj = dynamicObject.get("index.isdeduct");
                    if (isdeductobj != null) {
                        if ("false".equals(isdeductobj.toString())) {
                            isdedeuct = ResManager.loadKDString("否","SrmScorerptPrint_0", "scm-srm-formplugin");
                        } else {
                            isdedeuct = ResManager.loadKDString("是","SrmScorerptPrint_1", "scm-srm-formplugin");
                        }
                    }
                    rowDynamicObj.set("isdeduct", isdedeuct);
                    // The index name is read with getString, while the other columns use get and
                    // keep the type stored on the score bill.
                    rowDynamicObj.set("index", dynamicObject.getString("index.name"));
                    rowDynamicObj.set("sysscore", dynamicObject.get("sysscore"));
                    rowDynamicObj.set("weight", dynamicObject.get("indexweight"));
                    rowDynamicObj.set("finalscore", dynamicObject.get("finalscore"));
                    rowDynamicObj.set("veto", subEntry.get("scorerveto"));
                    rowDynamicObj.set("scorer", subEntry.get("scorer.name"));
                    rowDynamicObj.set("scorerweight", subEntry.get("scorerweight"));
                    rowDynamicObj.set("value", subEntry.get("value"));
                    rowDynamicObj.set("scorerscore", subEntry.get("scorerscore"));
                    rowDynamicObj.set("note", subEntry.get("note"));

                    objectList.add(rowDynamicObj);

                }
            }
            //设置数据源
            e.setDataEntities(objectList);
        }
    }
}
