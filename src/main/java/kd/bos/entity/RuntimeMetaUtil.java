/*
 * Builds TreeNode trees that describe the fields of a main entity type and its entries.
 * buildFldTreeNodes walks every entity and emits a flat list, each entity node followed by its
 * field nodes. buildBillTreeNodes then links that list under one root by matching parent ids to
 * node ids. Key and seq nodes come from buildPKFldTreeNode, and BuildFldTreeNode makes each field
 * node.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class RuntimeMetaUtil {

    /**
     * Resource project name passed to ResManager for the localized node captions.
     */
    private static final String BOS_ENTITY_CORE = "bos-entity-core";

    //构建单据字段树
    public static TreeNode buildBillTreeNodes(MainEntityType mainType, boolean isIncludePKField, boolean isOnlyPhysicsField) {

        // The root's id is the main type name, which entity nodes carry as their parent id. The
        // root is not in nodeMap, so entity nodes reach it through the null branch below.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);


        //所有字段节点
        List<TreeNode> fldNodes = buildFldTreeNodes(mainType, isIncludePKField, isOnlyPhysicsField);

        //放入字段节点映射用于组织树形结构
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        // If two nodes share an id, the later one replaces the earlier in the map.
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }

        //将所有字段节点放入单据节点中形成树形结构
        for (TreeNode node : fldNodes) {
            // A field node finds its entity node here because its parent id is that entity node's
            // id. Any node whose parent is not in the map is re-parented to the root.
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }

        return billNode;
    }

    public static List<TreeNode> buildFldTreeNodes(MainEntityType mainType, boolean isIncludePKField, boolean isOnlyPhysicsField) {

        List<TreeNode> nodes = new ArrayList<>();

        // Each entity node is added just before its own field nodes, so entities keep the order in
        // which getAllEntities yields them.
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {

            EntityType entityType = entry.getValue();

            //忽略关联关系实体类型
            if (entityType instanceof LinkEntryType) {
                continue;
            }

            TreeNode entityNode;

            String entityNodeId = entityType.getName();
            String entityNodeName = "";
            // The main entity's node always gets the id billhead and the localized header caption.
            // An entry with no display name gets an empty caption, which gives text like " -
            // entryentity".
            if (entityType instanceof MainEntityType) {
                entityNodeName = ResManager.loadKDString("单据头", "RuntimeMetaUtil_0", BOS_ENTITY_CORE);
                entityNodeId = "billhead";
            } else if (entityType.getDisplayName() != null) {
                entityNodeName = entityType.getDisplayName().toString();
            }
            entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName + " - " + entityNodeId);


            //实体节点打开显示字段
            entityNode.setIsOpened(true);

            //当前实体字段节点
            List<TreeNode> entityFldNodes = new ArrayList<>();

            //处理主键字段
            if (isIncludePKField) {
                buildPKFldTreeNode(entityType, entityNode, entityFldNodes);
            }

            //处理非主键字段
            for (IDataEntityProperty property : entityType.getFields().values()) {

                // Fields named id or seq, in any case, are skipped here, so key and sequence nodes
                // come only from buildPKFldTreeNode. With isOnlyPhysicsField, fields with a blank
                // alias are skipped too.
                if ((isOnlyPhysicsField && StringUtils.isBlank(property.getAlias()))
                    || "id".equalsIgnoreCase(property.getName())
                    || "seq".equalsIgnoreCase(property.getName())) {
                    continue;
                }

                TreeNode fldNode = BuildFldTreeNode(property, entityNode, "");
                if (fldNode != null) {
                    entityFldNodes.add(fldNode);
                }
            }
            // An entity left with no field nodes is dropped entirely, its entity node included.
            if (entityFldNodes.size() > 0) {
                nodes.add(entityNode);
                nodes.addAll(entityFldNodes);
            }
        }

        return nodes;
    }

    //处理主键字段
    private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes) {

        // Header key nodes have no prefix. Entry id and seq nodes are prefixed with the entry
        // name, e.g. "entry.id", which keeps them distinct from the header "id". An entity with no
        // display name gets a blank one, as its entity node does.
        String displayName = entityType.getDisplayName() == null ? "" : entityType.getDisplayName().toString();
        if (entityType instanceof MainEntityType) {
            TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), entityNode, "");
            if (idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%s.内码", "RuntimeMetaUtil_1", BOS_ENTITY_CORE),
                        displayName));
                entityFldNodes.add(idNode);
            }
        } else {
            TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), entityNode, entityType.getName());
            if (idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%s.内码", "RuntimeMetaUtil_1", BOS_ENTITY_CORE),
                        displayName));
                entityFldNodes.add(idNode);
            }

            // seq is looked up by name and may be absent; the entry then gets only its key node.
            IDataEntityProperty seqProp = entityType.getProperty("seq");
            if (seqProp != null) {
                TreeNode seqNode = BuildFldTreeNode(seqProp, entityNode, entityType.getName());
                if (seqNode != null) {
                    seqNode.setText(String.format(ResManager.loadKDString("%s.序号", "RuntimeMetaUtil_2", BOS_ENTITY_CORE),
                            displayName));
                    entityFldNodes.add(seqNode);
                }
            }
        }
    }

    private static TreeNode BuildFldTreeNode(IDataEntityProperty fldProperty, TreeNode parentNode, String prefix) {
        TreeNode fldNode = null;
        // fldProperty must be a DynamicProperty, or this cast throws ClassCastException.
        DynamicProperty prop = (DynamicProperty) fldProperty;

        // A prefix of entryentity with the property id gives entryentity.id; a blank prefix leaves
        // just id.
        String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
        String fldNodeId = fullPropName;
        String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();

        // Required fields and basedata get a trailing asterisk. For example, a required field
        // captioned Amount and named amount shows "Amount* - amount".
        if ((fldProperty instanceof FieldProp && ((FieldProp) fldProperty).isMustInput())
                || (fldProperty instanceof BasedataProp && ((BasedataProp) fldProperty).isMustInput())) {
            fldNodeName = fldNodeName + "*";
        }

        // The node starts closed, unlike entity nodes, which are opened.
        fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName + " - " + fldNodeId);
        fldNode.setIsOpened(false);

        return fldNode;
    }
}
