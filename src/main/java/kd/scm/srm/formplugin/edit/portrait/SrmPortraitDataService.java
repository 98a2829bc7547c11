/*
 * Runs the enabled supplier portrait indicator plugins against one context and gathers their
 * results in a single container. Configurations are loaded from srm_portrait_config. Each enabled
 * one with a plugin class name has that class loaded, and if the class extends
 * AbstractSrmPortraitDataSetStatistic, a fresh instance writes its statistics into the shared
 * container. All plugins run inside one Algo context, which is closed when the method returns.
 */
package kd.scm.srm.formplugin.edit.portrait;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticContainer;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;

/**
 * 供应商画像数据服务。
 */
public final class SrmPortraitDataService
{

    private static Log log = LogFactory.getLog(SrmPortraitDataService.class);

    public SrmPortraitStatisticContainer getSrmPortraitContainer(SrmPortraitContext context)
    {
        DynamicObject[] configs = getSrmPortraitStatisticPlugin();
        try (AlgoContext algoContext = Algo.newContext())
        {
            SrmPortraitStatisticContainer container = new SrmPortraitStatisticContainer();
            // The container keeps every loaded config, including ones whose plugin is later
            // skipped.
            container.setConfigs(configs);
            for (DynamicObject config : configs)
            {
                // Skips configs with enable "0" or no plugin name; the name is trimmed before the
                // class is loaded.
                if (!"0".equals(config.getString("enable"))
                        && StringUtils.isNotBlank(config.getString("indicatorplugin")))
                {
                    String plugin = StringUtils.trim(config.getString("indicatorplugin"));
                    try
                    {
                        // A class name that cannot be found is logged and skipped so the remaining
                        // plugins still run. A class outside AbstractSrmPortraitDataSetStatistic
                        // is ignored without logging, and any other exception from a plugin
                        // propagates out of the method.
                        Class<?> aClass = Class.forName(plugin);
                        if (AbstractSrmPortraitDataSetStatistic.class.isAssignableFrom(aClass))
                        {
                            AbstractSrmPortraitDataSetStatistic instance =
                                    (AbstractSrmPortraitDataSetStatistic) TypesContainer.createInstance(aClass);
                            instance.startStatistic(context, container);
                        }
                    }
                    catch (ClassNotFoundException ex)
                    {
                        log.error("SrmPortraitDataService syncPortraitStatisticData error ", ex);
                    }
                }
            }
            return container;
        }
    }

    /**
     * Loads configs with status C and enable 1, together with the plugin and form fields the
     * caller reads.
     */
    private DynamicObject[] getSrmPortraitStatisticPlugin()
    {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] portraitConfig =
                BusinessDataServiceHelper.load("srm_portrait_config",
                        "number,status,enable,indicatorplugin,subform,synctime", new QFilter[] {qFilter});
        return portraitConfig;
    }
}
