/*
 * Replaces one scorer with another in the scorer entries of the scoring schemes chosen by the
 * opening form, then closes this dialog. After the confirm operation, afterDoOperation calls
 * updateusers, which reads the old and new users from the form fields and loads the srm_scheme
 * records whose ids arrive as the selectids custom parameter and that contain the old user. It
 * then swaps every matching entry and saves. The dialog closes only when updateusers returns true,
 * so any rejected input leaves it open.
 */
package kd.scm.srm.formplugin.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;

/**
 * 变更评委，评委变更修改评分方案的人员字段
 *
 */
public class SrmChangeUserUIPlugIn extends AbstractFormPlugin {

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // 获取操作关键字
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    // Only the confirm key triggers the swap; every other operation passes through untouched.
    switch (operateKey) {
      case "confirm":
        boolean isok = updateusers();
        if (isok)
          this.getView().close();
        break;
      default:
        break;
    }
  }

  private boolean updateusers() {
    DynamicObject newuser = (DynamicObject) this.getModel().getValue("newvalue");
    DynamicObject olduser = (DynamicObject) this.getModel().getValue("olduser");
    // If either field is empty there is nothing to swap, so it returns false without a message and
    // the dialog stays open.
    if (null == newuser || null == olduser)
      return false;
    String olduserid = olduser.getPkValue().toString();
    String newuserid = newuser.getPkValue().toString();

    if (olduserid != null && newuser != null && olduserid.equals(newuserid)) {
      this.getView().showErrorNotification(
          ResManager.loadKDString("原评委和现评委一致，请重新录入现评委。", "SrmChangeUserUIPlugIn_1", "scm-srm-formplugin", new Object[0]));
      return false;
    }

    Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
    Object selectids = paramsMap.get("selectids");
    String selectFileds = "id,number,name,entry_scorer,entry_scorer.id,entry_scorer.scorer";
    // Each filter key is a field mapped to operator and operand: id in selectids and
    // entry_scorer.scorer = old user id, so only selected schemes that really list the old scorer
    // are loaded.
    HashMap<String, Map<String, Object>> filterMap = new HashMap<>();
    HashMap<String, Object> pkMap = new HashMap<>();
    pkMap.put("in", selectids);
    filterMap.put("id", pkMap);
    HashMap<String, Object> userMap = new HashMap<>();
    userMap.put("=", Long.valueOf(olduserid));
    filterMap.put("entry_scorer.scorer", userMap);
    DynamicObject[] dynamicObjects = ORMUtil.load("srm_scheme", selectFileds, filterMap);

    DynamicObjectCollection entryCol = null;
    DynamicObject scorer = null;
    if (dynamicObjects == null || dynamicObjects.length == 0) {
      this.getView().showErrorNotification(ResManager.loadKDString("当前录入的原评委在评估方案中不存在，请重新录入。",
          "SrmChangeUserUIPlugIn_2", "scm-srm-formplugin", new Object[0]));
      return false;
    }
    for (DynamicObject dyo : dynamicObjects) {
      entryCol = dyo.getDynamicObjectCollection("entry_scorer");
      // Every entry holding the old user is replaced, so a scheme listing that scorer twice has
      // both rows changed; entries without a scorer are skipped.
      for (DynamicObject entrydyo : entryCol) {
        scorer = entrydyo.getDynamicObject("scorer");
        if (null == scorer)
          continue;
        if (scorer.getPkValue().toString().equals(olduserid))
          entrydyo.set("scorer", newuser);
      }
    }
    // All loaded schemes are saved in one call, and true is returned once that call returns.
    SaveServiceHelper.save(dynamicObjects);
    return true;
  }
}
