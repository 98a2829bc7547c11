/*
 * Print plugin that replaces the texts "true" and "false" with localized yes/no strings in four
 * specific print elements.
 */
package kd.scm.srm.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.IPrintScriptable;
import kd.bos.entity.plugin.args.OutputElementArgs;

/**
 * @description 打印插件,布尔字段打印出来之后显示true或false不直观，将其替换为是和否
 */
public class SrmSupplierPrtPlugin extends AbstractPrintServicePlugin {

    @Override
    public void afterOutputElement(OutputElementArgs e) {
        // Only these four element keys are converted. The check compares the value's string form,
        // so any text other than exactly "true" or "false" is left as printed.
        if(e.getKey().equals("text2111111321") || e.getKey().equals("datacell1611111") 
        		|| e.getKey().equals("text21111113141")  || e.getKey().equals("datacell30") ){
            IPrintScriptable apw = e.getOutput();
            Object value = apw.getValue();
            if(value.toString().equals("true")){
            	apw.setValue(ResManager.loadKDString("是","SrmSupplierPrtPlugin_0","scm-srm-formplugin",new Object[0]));
            }
            else if(value.toString().equals("false")){
            	apw.setValue(ResManager.loadKDString("否","SrmSupplierPrtPlugin_1","scm-srm-formplugin",new Object[0]));
            }
        }
    }
}
