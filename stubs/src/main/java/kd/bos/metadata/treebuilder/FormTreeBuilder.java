/*
 * Stand-in of the host platform: builds from an entity's metadata the field tree that a field
 * picker shows (the entity's node, its header fields, then a node per entry with its fields) and
 * the columns of a filter grid.
 */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType entity, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", entity.getName(), entity.getName());
        if (option.isIncludePKField()) {
            root.addChild(new TreeNode(entity.getName(), "id", "id"));
        }
        for (IDataEntityProperty p : entity.getProperties()) {
            if (p instanceof EntryProp) {
                TreeNode entryNode = new TreeNode(entity.getName(), p.getName(), p.getDisplayName().getLocaleValue());
                String prefix = option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "";
                for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (matches(f, option)) {
                        entryNode.addChild(new TreeNode(p.getName(), prefix + f.getName(), f.getDisplayName().getLocaleValue()));
                    }
                }
                if (!entryNode.getChildren().isEmpty()) {
                    root.addChild(entryNode);
                }
            } else if (matches(p, option)) {
                root.addChild(new TreeNode(entity.getName(), p.getName(), p.getDisplayName().getLocaleValue()));
            }
        }
        return root;
    }

    private static boolean matches(IDataEntityProperty p, PropTreeBuildOption option) {
        IDataEntityProperty like = option.getMatchedProperty();
        if (like != null) {
            return p.getClass() == like.getClass() && (!(p instanceof BasedataProp)
                    || String.valueOf(((BasedataProp) p).getBaseEntityId()).equals(((BasedataProp) like).getBaseEntityId()));
        }
        if (option.getMatchedClassTypes().isEmpty()) {
            return true;
        }
        for (Class<?> c : option.getMatchedClassTypes()) {
            if (c.isInstance(p)) {
                return true;
            }
        }
        return false;
    }

    /** A column (fieldName, caption) for each header field and each entry field ("entry.field"). */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entity, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : entity.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    columns.add(column(p.getName() + "." + f.getName(), f));
                }
            } else {
                columns.add(column(p.getName(), p));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, IDataEntityProperty p) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", p.getDisplayName().getLocaleValue());
        return column;
    }
}
