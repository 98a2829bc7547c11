/* Stand-in of the host platform: a new form's data being made; a plug-in may give the object itself. */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
