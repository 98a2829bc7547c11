/*
 * Lets a list run a compensation re-push of inspection bills. The repush operation opens the
 * srm_repush_params dialog modally with this class's default service-flow number, and
 * closedCallBack takes the date range and operator the dialog returns and invokes the chosen
 * service flow through ApiAccessor.
 */
package kd.scm.srm.formplugin.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;

import org.apache.commons.lang3.StringUtils;

/**
 * 检验单补偿重推
 */
public class SrmInspectbillSyncListPlugin extends AbstractFormPlugin {
    /**
     * 补偿重推窗口标识
     */
    public static final String SRM_REPUSH_PARAMS = "srm_repush_params";
    public static final String REPUSH_BTN = "repush";
    /**
     * Default service-flow number, sent to the dialog and used again when the dialog returns no
     * flow of its own.
     */
    public static final String KD_SRM_INSPECTBILL_ACQUISITION_MANUAL = "KD_SRM_INSPECTBILL_ACQUISITION_MANUAL";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the repush operation is handled here; other operation keys pass through with no
        // effect.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // 补偿重推
            case REPUSH_BTN:
                // 打开补偿重推参数界面
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("iscserviceflownumber", KD_SRM_INSPECTBILL_ACQUISITION_MANUAL);
                formShowParameter.setFormId(SRM_REPUSH_PARAMS);
                // The callback's action id is the dialog's form id, which closedCallBack matches
                // to recognise this dialog's result.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, SRM_REPUSH_PARAMS));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // When the dialog returns no data, no service flow is invoked.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case SRM_REPUSH_PARAMS:
                Map<String, Object> data = (Map<String, Object>) returnData;
                Date datefrom = (Date) data.get("datefrom");
                Date dateto = (Date) data.get("dateto");
                String opreator = (String) data.get("opreator");
                // Parameters reach the service flow in the fixed order date from, date to,
                // operator; any of them is null if the returned map lacks it.
                List<Object> param = new ArrayList();
                param.add(datefrom);
                param.add(dateto);
                param.add(opreator);
                String iscserviceflow = (String) data.get("iscserviceflow");
                // A blank or missing flow number falls back to the inspection-bill default.
                if (StringUtils.isBlank(iscserviceflow)) {
                    iscserviceflow = KD_SRM_INSPECTBILL_ACQUISITION_MANUAL;
                }
                try {
                    ApiAccessor.invokeServiceFlow(iscserviceflow, param);
                } catch (Exception e2) {
                    // A failed invocation is reported as a tip notification instead of being
                    // thrown, so the list stays usable.
                    this.getView().showTipNotification(e2.getMessage());
                }
                break;
            default:
                break;
        }
    }
}
