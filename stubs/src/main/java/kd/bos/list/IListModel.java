/* Stand-in of the host platform: the model behind a list: the entity whose rows it shows. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
