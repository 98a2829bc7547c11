/* Stand-in of the host platform: an early warning's message about one bill: the message fields' values, space-separated. */
package kd.bos.service.earlywarn.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public class DefaultBillMessageCompiler {
    public String getSingleMessage(String expressToolCode, List<String> messageFields, DynamicObject dataEntity,
            EarlyWarnContext context) {
        if (dataEntity == null || messageFields == null) {
            return "";
        }
        return messageFields.stream().map(dataEntity::getString).collect(Collectors.joining(" "));
    }
}
