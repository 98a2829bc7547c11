/*
 * Shows a help document on the form. When the custom parameter "noticeId" is present, it queries
 * that srm_srmhelp record by id and copies its header fields into the model. It also renders the
 * record's content in the HTML control, binds its attachments and switches the form to view mode
 * with no pending changes; if the record is not found, it shows an error. Without the parameter,
 * it only renders the content field already bound to the model.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 帮助查询插件
 *
 */
public class SrmHelpQueryPlugin extends AbstractFormPlugin {

  // 日志记录对象
  private Log log = LogFactory.getLog(this.getClass());
  public static final String JUMP_NOTICEID = "noticeId";
  public static final String formId = "srm_srmhelp";// 定义标识常量

  /**
   * 初始化自定义参数，给表头属性赋值。
   */
  @Override
  public void afterBindData(final EventObject e) {
    // 从页面参数中获取消息标识
    final Map<String, Object> customParams = this.getView().getFormShowParameter()
        .getShowParameter().getCustomParams();
    // The parameter is read as a String; when it is absent, the method takes the branch that uses
    // the form's own bound data.
    final String id = (String) customParams.get(JUMP_NOTICEID);
    if (id != null) {
      // 调用父方法，表头属性才有值。
      super.afterBindData(e);
      // 单据数据查询语句
      final String selectFields =
          "id,billno,status,name,billstatus,biztype,content,remark,creator,"
              + "createtime," + "modifier,modifytime,auditor,auditdate";
      // A numeric id is queried as a Long, for example "123" becomes 123L. Text that does not
      // parse is logged and used unchanged as the filter value.
      Object idObject = null;
      try {
        idObject = Long.valueOf(id);
      } catch (final NumberFormatException ex) {
        this.log.error("id转换失败：" + ex.getMessage());
        idObject = id;
      }
      final QFilter filter = new QFilter("id", "=", idObject);
      final DynamicObject o = QueryServiceHelper.queryOne(formId, selectFields,
          new QFilter[] {filter});
      if (o != null) {
        // 给表头基本信息字段赋值。
        this.getModel().setValue("name", o.getString("name"));
        this.getModel().setValue("billno", o.getString("billno"));
        this.getModel().setValue("modifytime", o.getString("modifytime"));
        // The record's biztype value is shown in the form field "biztype1".
        this.getModel().setValue("biztype1", o.getString("biztype"));
        this.getModel().setValue("billstatus", o.getString("billstatus"));
        this.getModel().setValue("remark", o.getString("remark"));
        // 正文内容
        final Html html = this.getView().getControl("htmlap");
        html.setConent(o.getString("content"));
        // 附件内容
        final String primaryKeyValue = o.getString("id");
        final String attachKey = "attachmentpanel";
        final AttachmentPanel attach =
            (AttachmentPanel) this.getView().getControl("attachmentpanel");
        // Attachments are found by form id, the record's id as text, and the panel key
        // "attachmentpanel".
        attach
            .bindData(AttachmentServiceHelper.getAttachments(formId, primaryKeyValue, attachKey));
        // Values filled in by code would otherwise count as edits, so the form is set to view mode
        // and marked as unchanged.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
      } else {
        this.getView()
            .showErrorNotification(
                ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "SrmHelpQueryPlugin_0", "scm-srm-formplugin", new Object[0]));
      }
    } else {
      // 调用父方法，表头属性才有值。
      super.afterBindData(e);
      // Without "noticeId", the HTML control shows the "content" value of the data already bound
      // to the form.
      final Html html = this.getView().getControl("htmlap");
      html.setConent(this.getModel().getDataEntity().getString("content"));
    }
  }
}
