/* Stand-in of the host platform: a custom data source of a print template asks for its rows. */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {
    private final String dataSourceName;
    private final List<Object> pkIds;
    private List<DynamicObject> dataEntities = new ArrayList<>();

    /** The data source of that name, printed for the bills of those ids. */
    public CustomPrintDataEntitiesArgs(String dataSourceName, List<Object> pkIds) {
        this.dataSourceName = dataSourceName;
        this.pkIds = pkIds;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
