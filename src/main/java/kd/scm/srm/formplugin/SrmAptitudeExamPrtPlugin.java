/*
 * Supplies print data for an aptitude exam bill (srm_aptitudeexam) and turns coded values in
 * printed elements into localized text. customPrintDataEntities runs once per print data source.
 * It loads the bill being printed, then picks a branch by data source name. Each branch queries
 * the approved scene, sample, material or supplier-approval exam bills linked to that bill and
 * builds ad hoc dynamic objects: one object for a header source, or one per returned row for an
 * entry source. afterOutputElement later rewrites the rendered value of five specific elements
 * from stored codes to resource texts.
 */
package kd.scm.srm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.IPrintScriptable;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public class SrmAptitudeExamPrtPlugin extends AbstractPrintServicePlugin {
    /**
     * Only the first id in getPkIds is read, so the data built here always belongs to that one
     * bill. The result is handed back through e.setDataEntities. Sources whose name matches no
     * branch, or whose query finds nothing, get no entities from this method.
     */
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        Object billid = e.getPkIds().get(0);
        String billno = "";
        // Matches the bill only when its auditstatus is C or E. Any other status finds no row, and
        // the method returns before setting any data entities for this source.
        QFilter[] qFilter = new QFilter[]{new QFilter("id", "=", billid).and(new QFilter("auditstatus", "=", "C").or(new QFilter("auditstatus", "=", "E")))};
        DynamicObject aptitude = QueryServiceHelper.queryOne("srm_aptitudeexam", "id,billno", qFilter);
        if (Objects.isNull(aptitude)) {
            return;
        }

        if (aptitude != null) {
            billno = aptitude.getString("billno");
        }
        // The header source and the entry source of the same exam share one query. The source name
        // then decides whether the first row becomes a single header object or every row becomes
        // one printed line.
        if (e.getDataSourceName().equals("sceneexam") || e.getDataSourceName().equals("sceneexamentryentity")) {
            // Linked exam bills are found by matching their aptitudeno name against this bill's
            // number. Only linked bills with auditstatus C are used; status E, accepted for the
            // aptitude bill itself, is not accepted here.
            qFilter = new QFilter[]{new QFilter("aptitudeno.name", "=", aptitude.getString("billno")).and(new QFilter("auditstatus", "=", "C"))};

            // Header fields and entryentity fields are read in one flat query, and the entry
            // branch below turns every returned row into one line.
            DynamicObjectCollection scenecoll = QueryServiceHelper.query("srm_sceneexam", "id,billno,billdate,entryentity.category,scenescore,sceneresult,scenenote,creator." +
                    "name,createtime,auditor.name,auditdate", qFilter);

            // With no matching approved scene exam, nothing is set for either scene source.
            if (scenecoll.size() > 0) {
                // A new type is built on every call, and the registered property names are the
                // only fields the printed objects carry.
                DynamicObjectType dt = new DynamicObjectType("srm_sceneexam");
                if (e.getDataSourceName().equals("sceneexam")) {
                    // The numeric suffix keeps these header fields apart from the sample (2),
                    // material (3) and approval (4) header fields built in the later branches.
                    dt.registerProperty("billno1", String.class, "", false);
                    dt.registerProperty("billdate1", Date.class, "", false);
                    dt.registerProperty("scenescore1", BigDecimal.class, "", false);
                    dt.registerProperty("sceneresult1", String.class, "", false);
                    dt.registerProperty("scenenote1", String.class, "", false);
                    dt.registerProperty("creator1", String.class, "", false);
                    dt.registerProperty("createtime1", Date.class, "", false);
                    dt.registerProperty("auditor1", String.class, "", false);
                    dt.registerProperty("auditdate1", Date.class, "", false);
                    List<DynamicObject> objectList = new ArrayList<>();
                    // Only the first returned row supplies header values. Any further linked bills
                    // or entry rows are ignored for this source.
                    DynamicObject obj = new DynamicObject(dt);
                    obj.set("billno1", scenecoll.get(0).get("billno"));
                    obj.set("billdate1", scenecoll.get(0).get("billdate"));
                    obj.set("scenescore1", scenecoll.get(0).get("scenescore"));
                    obj.set("sceneresult1", scenecoll.get(0).get("sceneresult"));
                    obj.set("scenenote1", scenecoll.get(0).get("scenenote"));
                    // Reference fields are read through their dotted name paths such as
                    // creator.name, so the object holds names rather than ids.
                    obj.set("creator1", scenecoll.get(0).get("creator.name"));
                    obj.set("createtime1", scenecoll.get(0).get("createtime"));
                    obj.set("auditor1", scenecoll.get(0).get("auditor.name"));
                    obj.set("auditdate1", scenecoll.get(0).get("auditdate"));
                    objectList.add(obj);
                    e.setDataEntities(objectList);
                } else {
                    // Entry source: each returned row becomes one object carrying only the
                    // category text.
                    dt.registerProperty("category", String.class, "1", false);
                    List<DynamicObject> objectList = new ArrayList<>();
                    for (DynamicObject scene : scenecoll) {
                        DynamicObject obj = new DynamicObject(dt);
                        // The category value is cast to Long and passed with bd_materialgroup to
                        // SrmCommonUtil.getBaseName. The string it returns is what gets printed.
                        obj.set("category", SrmCommonUtil.getBaseName((Long) scene.get("entryentity.category"), "bd_materialgroup"));
                        objectList.add(obj);
                    }
                    e.setDataEntities(objectList);
                }
            }
        }
        if (e.getDataSourceName().equals("sampleexam") || e.getDataSourceName().equals("sampleexamentryentity")) {
            // Uses the same link rule as the scene branch: aptitudeno name equals this bill's
            // number and auditstatus is C.
            qFilter = new QFilter[]{new QFilter("aptitudeno.name", "=", aptitude.getString("billno")).and(new QFilter("auditstatus", "=", "C"))};
            DynamicObjectCollection sampleexamcoll = QueryServiceHelper.query("srm_sampleexam", "id,billno,entryentity.category,entryentity.testresult," +
                    "entryentity.tester,entryentity.qty,entryentity.senddate,entryentity.unit,billdate,creator.name,createtime,auditor.name,auditdate,entryentity.material", qFilter);
            if (sampleexamcoll.size() > 0) {
                DynamicObjectType dt = new DynamicObjectType("srm_sampleexam");
                if (e.getDataSourceName().equals("sampleexam")) {
                    dt.registerProperty("billno2", String.class, "1", false);
                    dt.registerProperty("billdate2", Date.class, "1", false);
                    dt.registerProperty("creator2", String.class, "1", false);
                    dt.registerProperty("createtime2", Date.class, "1", false);
                    dt.registerProperty("auditor2", String.class, "1", false);
                    dt.registerProperty("auditdate2", Date.class, "1", false);

                    List<DynamicObject> objectList = new ArrayList<>();
                    DynamicObject obj = new DynamicObject(dt);
                    // Header values come from the first row only, as in the scene branch.
                    obj.set("billno2", sampleexamcoll.get(0).get("billno"));
                    obj.set("billdate2", sampleexamcoll.get(0).get("billdate"));
                    obj.set("creator2", sampleexamcoll.get(0).get("creator.name"));
                    obj.set("createtime2", sampleexamcoll.get(0).get("createtime"));
                    obj.set("auditor2", sampleexamcoll.get(0).get("auditor.name"));
                    obj.set("auditdate2", sampleexamcoll.get(0).get("auditdate"));
                    objectList.add(obj);
                    e.setDataEntities(objectList);
                } else {
                    // Entry source: each returned row becomes one line of sample details.
                    dt.registerProperty("category1", String.class, "1", false);
                    dt.registerProperty("material1", String.class, "1", false);
                    dt.registerProperty("unit1", String.class, "1", false);
                    dt.registerProperty("qty1", BigDecimal.class, "1", false);
                    dt.registerProperty("senddate1", Date.class, "1", false);
                    dt.registerProperty("tester1", String.class, "1", false);
                    dt.registerProperty("testresult1", String.class, "1", false);

                    List<DynamicObject> objectList = new ArrayList<>();
                    for (DynamicObject sample : sampleexamcoll) {
                        DynamicObject obj = new DynamicObject(dt);
                        // Category, material and unit ids are resolved against bd_materialgroup,
                        // bd_material and bd_measureunits respectively. Quantity, send date,
                        // tester and test result are copied as stored.
                        obj.set("category1", SrmCommonUtil.getBaseName((Long) sample.get("entryentity.category"), "bd_materialgroup"));
                        obj.set("material1", SrmCommonUtil.getBaseName((Long) sample.get("entryentity.material"), "bd_material"));
                        obj.set("unit1", SrmCommonUtil.getBaseName((Long) sample.get("entryentity.unit"), "bd_measureunits"));
                        obj.set("qty1", sample.get("entryentity.qty"));
                        obj.set("senddate1", sample.get("entryentity.senddate"));
                        obj.set("tester1", sample.get("entryentity.tester"));
                        obj.set("testresult1", sample.get("entryentity.testresult"));
                        objectList.add(obj);
                    }
                    e.setDataEntities(objectList);
                }
            }
        }
        if (e.getDataSourceName().equals("materialexam") || e.getDataSourceName().equals("materialexamentryentity")) {
            // Uses the same link and status rule as the scene and sample branches.
            qFilter = new QFilter[]{new QFilter("aptitudeno.name", "=", aptitude.getString("billno")).and(new QFilter("auditstatus", "=", "C"))};
            DynamicObjectCollection materialexam = QueryServiceHelper.query("srm_materialexam", "id,billno,entryentity.count,entryentity.qty," +
                    "entryentity.unit,entryentity.material,entryentity.category,billdate,creator.name,createtime,auditor.name,auditdate,remark,tryresult", qFilter);
            if (materialexam.size() > 0) {
                DynamicObjectType dt = new DynamicObjectType("srm_materialexam");
                if (e.getDataSourceName().equals("materialexam")) {
                    dt.registerProperty("billno3", String.class, "1", false);
                    dt.registerProperty("billdate3", Date.class, "1", false);
                    dt.registerProperty("creator3", String.class, "1", false);
                    dt.registerProperty("createtime3", Date.class, "1", false);
                    dt.registerProperty("auditor3", String.class, "1", false);
                    dt.registerProperty("tryresult3", String.class, "1", false);
                    dt.registerProperty("remark3", String.class, "1", false);
                    dt.registerProperty("auditdate3", Date.class, "1", false);

                    List<DynamicObject> objectList = new ArrayList<>();
                    DynamicObject obj = new DynamicObject(dt);
                    obj.set("billno3", materialexam.get(0).get("billno"));
                    obj.set("billdate3", materialexam.get(0).get("billdate"));
                    obj.set("creator3", materialexam.get(0).get("creator.name"));
                    obj.set("createtime3", materialexam.get(0).get("createtime"));
                    obj.set("auditor3", materialexam.get(0).get("auditor.name"));
                    obj.set("auditdate3", materialexam.get(0).get("auditdate"));
                    // tryresult and remark are header fields of the material exam, so they appear
                    // only in the header object and not on the lines.
                    obj.set("tryresult3", materialexam.get(0).get("tryresult"));
                    obj.set("remark3", materialexam.get(0).get("remark"));

                    objectList.add(obj);
                    e.setDataEntities(objectList);
                } else {
                    dt.registerProperty("category2", String.class, "1", false);
                    dt.registerProperty("material2", String.class, "1", false);
                    dt.registerProperty("unit2", String.class, "1", false);
                    dt.registerProperty("qty2", BigDecimal.class, "1", false);
                    dt.registerProperty("count2", String.class, "1", false);

                    List<DynamicObject> objectList = new ArrayList<>();
                    for (DynamicObject material : materialexam) {
                        // Each returned row yields one line; count is copied as stored into a
                        // property registered as String.
                        DynamicObject obj = new DynamicObject(dt);
                        obj.set("category2", SrmCommonUtil.getBaseName((Long) material.get("entryentity.category"), "bd_materialgroup"));
                        obj.set("material2", SrmCommonUtil.getBaseName((Long) material.get("entryentity.material"), "bd_material"));
                        obj.set("unit2", SrmCommonUtil.getBaseName((Long) material.get("entryentity.unit"), "bd_measureunits"));
                        obj.set("qty2", material.get("entryentity.qty"));
                        obj.set("count2", material.get("entryentity.count"));
                        objectList.add(obj);
                    }
                    e.setDataEntities(objectList);
                }
            }
        }
        if (e.getDataSourceName().equals("supapprove") || e.getDataSourceName().equals("supapproveentryentity")) {
            // Approval bills are linked by the same aptitudeno name and auditstatus C rule.
            qFilter = new QFilter[]{new QFilter("aptitudeno.name", "=", aptitude.getString("billno")).and(new QFilter("auditstatus", "=", "C"))};

            DynamicObjectCollection supapprovecoll = QueryServiceHelper.query("srm_supapprove", "id,billno,entryentity.note,entryentity." +
                    "categorystatus,entryentity.category,billdate,creator.name,createtime,auditor.name,auditdate,aptitudeno.isshopmall", qFilter);
            if (supapprovecoll.size() > 0) {
                DynamicObjectType dt = new DynamicObjectType("srm_supapprove");
                if (e.getDataSourceName().equals("supapprove")) {
                    dt.registerProperty("billno4", String.class, "1", false);
                    dt.registerProperty("billdate4", Date.class, "1", false);
                    dt.registerProperty("creator4", String.class, "1", false);
                    dt.registerProperty("createtime4", Date.class, "1", false);
                    dt.registerProperty("auditor4", String.class, "1", false);
                    dt.registerProperty("isshopmall4", String.class, "1", false);
                    dt.registerProperty("aptitudeno4", String.class, "1", false);
                    dt.registerProperty("auditdate4", Date.class, "1", false);

                    List<DynamicObject> objectList = new ArrayList<>();
                    DynamicObject obj = new DynamicObject(dt);
                    obj.set("billno4", supapprovecoll.get(0).get("billno"));
                    obj.set("billdate4", supapprovecoll.get(0).get("billdate"));
                    obj.set("creator4", supapprovecoll.get(0).get("creator.name"));
                    obj.set("createtime4", supapprovecoll.get(0).get("createtime"));
                    obj.set("auditor4", supapprovecoll.get(0).get("auditor.name"));
                    obj.set("auditdate4", supapprovecoll.get(0).get("auditdate"));
                    // isshopmall is read from the linked aptitude bill through aptitudeno, not
                    // from the approval bill itself.
                    obj.set("isshopmall4", supapprovecoll.get(0).get("aptitudeno.isshopmall"));
                    // billno was read from the printed aptitude bill at the start, so the approval
                    // header always shows that bill's number.
                    obj.set("aptitudeno4", billno);
                    objectList.add(obj);
                    e.setDataEntities(objectList);
                } else {
                    dt.registerProperty("category3", String.class, "1", false);
                    dt.registerProperty("categorystatus3", String.class, "1", false);
                    dt.registerProperty("note3", String.class, "1", false);
                    List<DynamicObject> objectList = new ArrayList<>();
                    for (DynamicObject supapprove : supapprovecoll) {
                        DynamicObject obj = new DynamicObject(dt);
                        obj.set("category3", SrmCommonUtil.getBaseName((Long) supapprove.get("entryentity.category"), "bd_materialgroup"));
                        // Category status and note are copied as stored; only the category id is
                        // resolved to text.
                        obj.set("categorystatus3", supapprove.get("entryentity.categorystatus"));
                        obj.set("note3", supapprove.get("entryentity.note"));
                        objectList.add(obj);
                    }
                    e.setDataEntities(objectList);
                }
            }
        }
    }

    /**
     * Runs for each rendered element. Only the five keys below are handled, and every other
     * element keeps its value. Each branch trims the value's string form and matches it against
     * fixed codes. A code with no matching case leaves the value unchanged.
     */
    public void afterOutputElement(OutputElementArgs e) {
        String key = e.getKey();
        IPrintScriptable apw = e.getOutput();
        Object value = apw.getValue();
        switch (key) {
            case "text211231":
                // A null value is treated as code 1, and a blank value matches the empty case, so
                // both print the same text as 1 (resource key _0). Codes 2, 3 and 4 map to keys
                // _1, _2 and _3. For example, a value of " 2 " trims to 2 and prints the _1 text.
                switch (value == null ? "1" : value.toString().trim()) {
                    case "":
                        apw.setValue(ResManager.loadKDString("通过，优秀", "SrmAptitudeExamPrtPlugin_0", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "1":
                        apw.setValue(ResManager.loadKDString("通过，优秀", "SrmAptitudeExamPrtPlugin_0", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "2":
                        apw.setValue(ResManager.loadKDString("通过，合格", "SrmAptitudeExamPrtPlugin_1", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "3":
                        apw.setValue(ResManager.loadKDString("不合格，需复审。", "SrmAptitudeExamPrtPlugin_2", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "4":
                        apw.setValue(ResManager.loadKDString("不合格", "SrmAptitudeExamPrtPlugin_3", "scm-srm-formplugin", new Object[0]));
                }
                break;
            case "datacell15":
                // Two-state code: null, blank and 1 print the _4 text, and 2 prints _3. text241113
                // below uses the identical mapping.
                switch (value == null ? "1" : value.toString().trim()) {
                    case "":
                        apw.setValue(ResManager.loadKDString("合格", "SrmAptitudeExamPrtPlugin_4", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "1":
                        apw.setValue(ResManager.loadKDString("合格", "SrmAptitudeExamPrtPlugin_4", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "2":
                        apw.setValue(ResManager.loadKDString("不合格", "SrmAptitudeExamPrtPlugin_3", "scm-srm-formplugin", new Object[0]));
                        break;
                }
                break;
            case "text241113":
                switch (value == null ? "1" : value.toString().trim()) {
                    case "":
                        apw.setValue(ResManager.loadKDString("合格", "SrmAptitudeExamPrtPlugin_4", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "1":
                        apw.setValue(ResManager.loadKDString("合格", "SrmAptitudeExamPrtPlugin_4", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "2":
                        apw.setValue(ResManager.loadKDString("不合格", "SrmAptitudeExamPrtPlugin_3", "scm-srm-formplugin", new Object[0]));
                        break;
                }
                break;
            case "text23411111":
                // Flag element: the value's string form is compared, so a Boolean true gives
                // "true". Null and blank print the _5 text like true, and false prints _6.
                switch (value == null ? "true" : value.toString().trim()) {
                    case "":
                        apw.setValue(ResManager.loadKDString("是", "SrmAptitudeExamPrtPlugin_5", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "true":
                        apw.setValue(ResManager.loadKDString("是", "SrmAptitudeExamPrtPlugin_5", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "false":
                        apw.setValue(ResManager.loadKDString("否", "SrmAptitudeExamPrtPlugin_6", "scm-srm-formplugin", new Object[0]));
                        break;
                }
                break;
            case "datacell25":
                // Null, blank and 1 print the _7 text, and 2 prints _8.
                switch (value == null ? "1" : value.toString().trim()) {
                    case "":
                        apw.setValue(ResManager.loadKDString("有效", "SrmAptitudeExamPrtPlugin_7", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "1":
                        apw.setValue(ResManager.loadKDString("有效", "SrmAptitudeExamPrtPlugin_7", "scm-srm-formplugin", new Object[0]));
                        break;
                    case "2":
                        apw.setValue(ResManager.loadKDString("无效", "SrmAptitudeExamPrtPlugin_8", "scm-srm-formplugin", new Object[0]));
                        break;
                }
                break;
        }

    }
}
