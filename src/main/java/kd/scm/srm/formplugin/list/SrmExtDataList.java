/*
 * Attaches to a list without adding any behaviour beyond the base list plugin.
 */
package kd.scm.srm.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class SrmExtDataList extends AbstractListPlugin {

}
