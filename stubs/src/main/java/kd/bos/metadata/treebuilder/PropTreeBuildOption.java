/* Stand-in of the host platform: which fields a field tree shows. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
    private boolean includeEntryEntityAsKeyPrefix;
    private boolean includePKField = true;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private IDataEntityProperty matchedProperty;

    /** Entry fields are keyed "entry.field". */
    public void setIncludeEntryEntityAsKeyPrefix(boolean value) {
        includeEntryEntityAsKeyPrefix = value;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludePKField(boolean value) {
        includePKField = value;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    /** Only fields of these kinds (any kind when none is given). */
    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    /** Only fields of the kind of this property (for a reference: to the same entity). */
    public void setMatchedProperty(IDataEntityProperty property) {
        matchedProperty = property;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }
}
