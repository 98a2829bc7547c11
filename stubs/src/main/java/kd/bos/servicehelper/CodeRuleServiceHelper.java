/*
 * Stand-in of the host platform: the code-rule service. Rules are the stored rows of
 * "bos_coderule" (bizobject = entity number, enable); an entity has a rule when an enabled one is kept.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    /** The enabled rule of the entity, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        List<DynamicObject> rules = MemoryStore.find("bos_coderule", new QFilter("bizobject", "=", entityNumber),
                new QFilter("enable", "=", true));
        return rules.isEmpty() ? null : new CodeRuleInfo();
    }
}
