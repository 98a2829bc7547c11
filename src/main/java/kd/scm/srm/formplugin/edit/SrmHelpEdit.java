/*
 * Keeps the richtexteditorap control and the content field in step. The editor text is copied into
 * content before save and submit, and content is copied back into the editor after data binding
 * and after every operation. New records start with a single space in the editor and an empty
 * content value.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 帮助管理 编辑界面
 */
public class SrmHelpEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        // The editor is given a single space while content is set to empty, so the two differ
        // until a save or submit copies the editor text over.
        richTextEditor.setText(" ");
        this.getModel().setValue("content","");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();
        // Existing records load their stored content into the editor; a null content leaves the
        // editor as it is.
        if (dataModel.getValue("content") != null){
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            richTextEditor.setText(dataModel.getValue("content").toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel Model = this.getModel();
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
                // Only save and submit copy the editor text, so other operations leave content
                // unchanged and do not write unsaved editor text to the model.
                String text = richTextEditor.getText();
                Model.setValue("content", text);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        IDataModel model = this.getModel();
        super.afterDoOperation(afterDoOperationEventArgs);
        String text = (String) model.getValue("content");
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        // After any operation the editor is reloaded from content, so it shows what the model
        // holds, such as the text just saved.
        if (null != text) {
            richTextEditor.setText(text);
        }
    }

}
