/*
 * Dialog plugin for confirming a change. When the confirm operation starts, it puts the form's
 * opinion and result together with opKey "confirm" into a map, returns that map to the parent page
 * and closes the dialog. Any other operation passes through untouched.
 */
package kd.scm.srm.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description:变更确认弹窗插件，确认时将意见和结果返回给父页面
 */
public class SrmSupChgCfmPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate opService = (AbstractOperate) args.getSource();
        String operateKey = opService.getOperateKey();

        switch(operateKey){
            case "confirm":
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("opinion", getModel().getDataEntity().getString("opinion"));
                paramMap.put("result", getModel().getDataEntity().getString("result"));
                paramMap.put("opKey","confirm");
                // The map is handed to the parent before the view is closed, and both happen
                // inside beforeDoOperation.
                getView().returnDataToParent(paramMap);
                getView().close();
                break;
            default:
                break;
        }
    }
}
