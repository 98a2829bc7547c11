/*
 * Cancels a bar_save click with an error unless entryentity holds exactly one row whose theme is
 * non-blank; the checks run in the order empty, too many, blank theme.
 */
package kd.scm.srm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;

public class SrmThemeUploadEdit extends AbstractBasePlugIn {

	private static final String KEY_SAVE = "bar_save";
	private static final String KEY_ENTRYENTITY = "entryentity";

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		String itemKey = e.getItemKey();
		if (StringUtils.equals(itemKey, KEY_SAVE)) {
			DynamicObjectCollection entryCollection = getModel().getEntryEntity(KEY_ENTRYENTITY);
			// 如果没有主题
			if (entryCollection.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("请添加主题", "SrmThemeUploadEdit_0",
						"scm-srm-formplugin"));
				// Cancelling the click stops the save after the error is shown.
				e.setCancel(true);
				return;
			}
			// 主题不能有多条
			else if (entryCollection.size() > 1) {
				getView().showErrorNotification(ResManager.loadKDString("只能新增一条主题。", "SrmThemeUploadEdit_1",
						"scm-srm-formplugin"));
				e.setCancel(true);
				return;
			}
			else {
				// 主题为空
				DynamicObject object = entryCollection.get(0);
				String theme = object.getString("theme");
				// isNotBlank rejects whitespace-only text, so a theme of spaces counts as missing.
				if (StringUtils.isNotBlank(theme)) {
					return;
				}
				getView().showErrorNotification(ResManager.loadKDString("请选择主题", "SrmThemeUploadEdit_2",
						"scm-srm-formplugin"));
				e.setCancel(true);
			}
			
		}
	}
}
