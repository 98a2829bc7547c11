/*
 * Form plugin whose lifecycle hook and label and status setters have empty bodies; its working
 * members are string helpers that turn null into a single space or return their input unchanged.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SrmUserRecorePlugin extends AbstractFormPlugin
{
  @Override
  public void afterCreateNewData(EventObject e)
  {
  }

  public void setLable(String entityName, String colorLabel)
  {
  }

  public String getStr(Object object)
  {
    // A null value yields a single space, not an empty string.
    return object == null ? " " : object.toString();
  }

  public String removeRightZero(Object object)
  {
    // Removes a trailing dot followed only by zeros: "12.00" becomes "12", while "12.50" and "100"
    // stay unchanged. null yields a single space.
    return object == null ? " " : object.toString().replaceAll("\\.[0]+$", "");
  }

  public void setStatusByAudit(int newStatus, boolean isBasePass)
  {
  }

  public void setLableStatus(boolean isSceneColor, boolean isTestColor, boolean isSampleColor, boolean isCategoryColor, boolean isUpcolor)
  {
  }

  public String setSceneResulte(String resultStr)
  {
    return resultStr;
  }

  public String setTestResult(String resultStr)
  {
    return resultStr;
  }

  public String setCategoryStatus(String resultStr)
  {
    return resultStr;
  }

  public String setIsShopMall(String resultStr)
  {
    return resultStr;
  }

  /**
   * Always returns an empty string.
   */
  public String getCatecoryOrMaterial(DynamicObject applyId)
  {
    applyId.getString("entryentity.categorytype");
    String showText = "";

    return showText;
  }
}
