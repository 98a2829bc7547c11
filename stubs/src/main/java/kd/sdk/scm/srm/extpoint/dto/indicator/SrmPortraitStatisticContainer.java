/*
 * Replacement of another module's code: what the portrait's statistics found. Trade figures are
 * kept by "<supplier>-<currency>", real-time figures by supplier; the configs loaded name the
 * portrait's areas ("subform") and whether each is on ("enable").
 */
package kd.sdk.scm.srm.extpoint.dto.indicator;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class SrmPortraitStatisticContainer {
    private final Map<String, SrmPortraitStatisticInfo> statisticInfoMap = new HashMap<>();
    private final Map<String, Map<String, Object>> realTimeStatisticInfoMap = new HashMap<>();
    private DynamicObject[] configs = new DynamicObject[0];

    public Map<String, SrmPortraitStatisticInfo> getStatisticInfoMap() {
        return statisticInfoMap;
    }

    public Map<String, Map<String, Object>> getRealTimeStatisticInfoMap() {
        return realTimeStatisticInfoMap;
    }

    public void setConfigs(DynamicObject[] configs) {
        this.configs = configs;
    }

    /** The areas of the configs whose enable flag is the one given. */
    public Set<String> getTags(String enable) {
        Set<String> tags = new LinkedHashSet<>();
        for (DynamicObject config : configs) {
            if (enable.equals(config.getString("enable")) && config.getString("subform") != null) {
                tags.add(config.getString("subform"));
            }
        }
        return tags;
    }
}
