/*
 * Form plugin that subscribes to item clicks on the "toolbarap" toolbar so they reach itemClick.
 * Its new-data and click handlers have empty bodies.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 查询验证码
 *
 */
public class SrmVerifyCodeGetPlugin extends AbstractFormPlugin {
   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Without this registration, itemClick receives no clicks from that toolbar.
      addItemClickListeners("toolbarap");
   }

   @Override
   public void afterCreateNewData(EventObject e) {
   }

   @Override
   public void itemClick(ItemClickEvent evt) {
   }
}
