/*
 * Stores folders and a Hierarchy table whose rows link an element, given by type name and id, to
 * its container. saveElementContainer keeps one row per element by updating an existing row, so
 * saving moves an element rather than adding a second parent. ElementMapper turns a type and id
 * back into a full object by dispatching to the DAO for that type, and returns null when the
 * entity is gone. Deletion recurses through children via each element type's own delete. getPathTo
 * walks parent rows upward. sanity cross-checks Hierarchy against every type's table without
 * changing anything.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.vo.hierarchy.Folder;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement;
import com.serotonin.m2m2.vo.hierarchy.HierarchyElement.ElementType;
import com.serotonin.m2m2.vo.hierarchy.SimpleElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.haystack.HDict;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class HierarchyDao extends BaseDao {

    public interface FolderCallback {
        void folder(Folder f);
    }
    
    /**
     * FolderMapper reads these four columns by position; the trailing space allows a WHERE clause
     * to be appended.
     */
    private static final String FOLDER_SELECT = "SELECT id, xid, name, tags FROM Folders ";
    
    HierarchyDao() {
        
    }

    public Folder getFolder(int id) {
        return queryForObject(FOLDER_SELECT + "WHERE id=?", new Object[] {id}, folderMapper, null);
    }
    
    public Folder getFolder(String xid) {
        return queryForObject(FOLDER_SELECT + "WHERE xid=?", new Object[] {xid}, folderMapper, null);
    }
    
    public List<Folder> allFolders() {
        return query(FOLDER_SELECT, folderMapper);
    }
    
    public void allFolders(final FolderCallback cb) {
        query(FOLDER_SELECT, null, folderMapper, new MappedRowCallback<Folder>() {
            @Override
            public void row(Folder item, int index) {
                cb.folder(item);
            }
        });
    }
    
    /**
     * The mapper holds no state, so one instance is shared by every folder query.
     */
    private final FolderMapper folderMapper = new FolderMapper();
    class FolderMapper implements RowMapper<Folder> {
        @Override
        public Folder mapRow(ResultSet rs, int index) throws SQLException {
            Folder folder = new Folder();
            folder.setId(rs.getInt(1));
            folder.setXid(rs.getString(2));
            folder.setName(rs.getString(3));
            folder.setUserTagsZinc(rs.getString(4));
            return folder;
        }
    }
    
    public void saveFolder(Folder folder) {
        // A null or empty xid gets a random UUID, which copyFolder relies on by clearing the xid.
        if(StringUtils.isEmpty(folder.getXid()))
            folder.setXid(UUID.randomUUID().toString());
        folder.resetPathTo();
        
        // This only writes the Folders row; placing the folder in the hierarchy takes a separate
        // saveElementContainer call.
        if(folder.getId() == -1) {
            folder.setId(ejt.doInsert("INSERT INTO Folders (xid, name, tags) VALUES (?,?,?)",
                    new Object[] {folder.getXid(), folder.getName(), folder.getUserTagsZinc()}));
        }else {
            ejt.update("UPDATE Folders SET xid=?, name=?, tags=? WHERE id=?",
                    new Object[] {folder.getXid(), folder.getName(), folder.getUserTagsZinc(), folder.getId()});
        }
    }
    
    public void deleteFolder(int id) {
        // The folder's contents and its own Hierarchy row are removed before the Folders row.
        deleteContainer(ElementType.folder, id);
        ejt.update("DELETE FROM Folders WHERE id=?", new Object[] {id});
    }
    
    public void saveFolderUserTags(Folder f, HDict set) {
        ejt.update("UPDATE Folders SET tags=? WHERE id=?", new Object[] { set.toZinc(), f.getId() });
    }
    
    public Folder copyFolder(int id) {
        // Only the folder's own row is copied: its children and its place in the hierarchy are
        // not. An unknown id leaves copy null and fails on the next line.
        Folder copy = getFolder(id);
        copy.setId(-1);
        // Let saveFolder generate a fresh xid for the copy.
        copy.setXid(null);
        saveFolder(copy);
        return copy;
    }
    
    //
    // Hierarchy generic structure
    //
    /**
     * Save the association of an element and a container in the hierarchy. If the element already exists in the
     * hierarchy in a different structure, it will be removed from that structure.
     * 
     * @param element
     * @param container
     */
    public void saveElementContainer(HierarchyElement element, HierarchyElement container) {
        saveElementContainer(element.getElementType(), element.getId(), container.getElementType(), container.getId());
    }

    /**
     * Save the association of an element and a container in the hierarchy. If the element already exists in the
     * hierarchy in a different structure, it will be removed from that structure.
     * 
     * @param elementType
     * @param elementId
     * @param containerType
     * @param containerId
     */
    public void saveElementContainer(ElementType elementType, int elementId, ElementType containerType, int containerId) {
        // Only direct self-containment is rejected. Longer loops such as A in B and B in A are not
        // checked here; getPathTo gives up after 1000 steps.
        if (elementType == containerType && elementId == containerId)
            throw new IllegalArgumentException("Element cannot contain itself: "+ elementType +", "+ elementId +", "+ containerType +", "+ containerId);
        
        // A count above zero means the element already has a container, so its row is repointed.
        // This moves it and keeps a single parent row.
        if (ejt.queryForInt("SELECT COUNT(1) FROM Hierarchy WHERE elementType=? AND elementId=?",
                new Object[] { elementType.name(), elementId }) > 0) {
            ejt.update("UPDATE Hierarchy SET containerType=?, containerId=? WHERE elementType=? AND elementId=?",
                    new Object[] { containerType.name(), containerId, elementType.name(), elementId });
        } else {
            ejt.update("INSERT INTO Hierarchy (containerType, containerId, elementType, elementId) VALUES (?,?,?,?)",
                    new Object[] { containerType.name(), containerId, elementType.name(), elementId });
        }
    }

    /**
     * Delete the element container from the hierarchy, and all elements contained by it.
     * 
     * @param container
     */
    void deleteContainer(HierarchyElement container) {
        deleteContainer(container.getElementType(), container.getId());
    }

    /**
     * Delete the element container from the hierarchy, and all elements contained by it.
     * 
     * @param type
     * @param id
     */
    void deleteContainer(ElementType type, int id) {

        // Recursively delete containers.
        List<HierarchyElement> children = getChildren(type, id);
        // The child list is read before anything is deleted. Each child is removed through its
        // element type's delete, and the container's own row goes last.
        for (HierarchyElement child : children)
            child.getElementType().delete(child);

        deleteElement(type, id);
    }

    /**
     * Delete the element from the hierarchy, together with all elements contained by it.
     * 
     * @param element
     */
    void deleteElement(HierarchyElement element) {
        deleteContainer(element.getElementType(), element.getId());
    }

    /**
     * Delete only the element's own entry from the hierarchy. Elements contained by it are left without a parent.
     * 
     * @param type
     * @param id
     */
    void deleteElement(ElementType type, int id) {
        // Contained rows point to this element as their container and are left in place.
        ejt.update("DELETE FROM Hierarchy WHERE elementType=? AND elementId=?", new Object[] { type.name(), id });
    }

    public List<HierarchyElement> getChildren(HierarchyElement container) {
        return getChildren(container.getElementType(), container.getId());
    }

    
    
    public List<HierarchyElement> getChildren(ElementType containerType, int containerId) {
        // getHierarchyElements skips rows whose entity no longer exists, so dangling entries never
        // appear among the children.
        List<HierarchyElement> results = getHierarchyElements(
                "SELECT elementType, elementId FROM Hierarchy WHERE containerType=? AND containerId=?",
                new Object[] { containerType.name(), containerId });

        // Sort the results by type and name.
        Collections.sort(results, new Comparator<HierarchyElement>() {
            @Override
            public int compare(HierarchyElement e1, HierarchyElement e2) {
                // Sorting is by the enum ordinal of the element type first, then by name ignoring
                // case. Within one type, "alpha" comes before "Beta".
                int i = e1.getElementType().ordinal() - e2.getElementType().ordinal();
                if (i == 0)
                    return e1.getName().compareToIgnoreCase(e2.getName());
                return i;
            }
        });

        return results;
    }

    /**
     * Get all descendants (children of children of children of ...) of the container
     * 
     * @param container
     * @return
     */
    public List<HierarchyElement> getDescendants(HierarchyElement container) {
        List<HierarchyElement> list = new ArrayList<HierarchyElement>();
        addDescendants(list, container);
        return list;
    }

    /**
     * Each call appends a container's whole child list and then recurses into each child in turn.
     * The result lists the direct children first, then the first child's descendants, then the
     * second's, and so on.
     */
    private void addDescendants(List<HierarchyElement> list, HierarchyElement container) {
        List<HierarchyElement> children = getChildren(container);
        list.addAll(children);
        for (HierarchyElement e : children)
            addDescendants(list, e);
    }

    public HierarchyElement getParent(HierarchyElement child) {
        return getParent(child.getElementType(), child.getId());
    }

    public HierarchyElement getParent(ElementType elementType, int elementId) {
        // The container columns are fed to elementMapper, so the parent comes back as a full
        // object built by its own DAO.
        return ejt.queryForObject("SELECT containerType, containerId FROM Hierarchy WHERE elementType=? AND elementId=?",
                new Object[] { elementType.name(), elementId }, elementMapper, null);
    }

    /**
     * Get the simple path of the element to the root folder of the hierarchy
     * 
     * @param element
     * @return
     */
    public List<SimpleElement> getPathTo(HierarchyElement element) {
        List<SimpleElement> result = new ArrayList<SimpleElement>();
        // The path starts with the element itself and climbs until an element has no Hierarchy
        // row. For a point in a device in a data source, the list is point, device, data source
        // before the reverse, and data source, device, point after it.
        while (element != null) {
            result.add(new SimpleElement(element.getElementType(),element.getId(), element.getName(), element.getXid()));
            element = getParent(element.getElementType(),element.getId());

            // More than 1000 steps is treated as a loop in the parent links, and an exception is
            // thrown instead of running forever.
            if(result.size()>1000)
                throw new RuntimeException("Cancelled suspected infinite loop in hierarchy: "+ result);
        }
        Collections.reverse(result); // Flip around so top element comes first.
        return result;
    }

    private List<HierarchyElement> getHierarchyElements(String sql, Object[] params) {
        final List<HierarchyElement> results = new ArrayList<HierarchyElement>();

        ejt.query(sql, params, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                HierarchyElement e = elementMapper.mapRow(rs, 0);
                // A null from the mapper means the referenced entity is missing or of a type with
                // no branch, so the row is dropped.
                if (e != null)
                    results.add(e);
            }
        });

        return results;
    }

    final ElementMapper elementMapper = new ElementMapper();
    class ElementMapper implements RowMapper<HierarchyElement> {
        @Override
        public HierarchyElement mapRow(ResultSet rs, int index) throws SQLException {
            // valueOf throws IllegalArgumentException if the stored name matches no ElementType
            // constant.
            ElementType type = ElementType.valueOf(rs.getString(1));
            int id = rs.getInt(2);

            HierarchyElement e = null;
            // The result is null for any type without a branch here, and also when the type's DAO
            // finds no row for the id.
            if (type == ElementType.dataflow)
                e = dataflowDao.get(id);
            else if (type == ElementType.dataSource)
                e = dataSourceDao.getDataSource(id);
            else if(type == ElementType.device)
                e = deviceDao.get(id);
            else if (type == ElementType.folder)
                e = getFolder(id);
            else if(type == ElementType.logicBlock)
            	e = logicBlockDao.get(id);
            else if (type == ElementType.point)
                e = dataPointDao.getDataPoint(id);
            else if (type == ElementType.publisher)
                e = publisherDao.getPublisher(id);
            else if (type == ElementType.publisherPoint)
                e = publisherDao.getPoint(id);
            else if (type == ElementType.schedule)
                e = scheduleDao.get(id);

            return e;
        }
    }

    public List<String> sanity() {
        final List<String> messages = new ArrayList<String>();

        // Types whose tableName is null are skipped. Each of the rest gets up to three checks: a
        // missing container, a missing element, and, for contained types, an entity with no
        // Hierarchy row.
        for (final ElementType type : ElementType.values()) {
            String table = type.tableName;
            if (table != null) {
                // Finds Hierarchy rows whose container of this type has no row in its table. The
                // mapper reads columns 1 and 2, the container, so a null confirms it is really
                // gone before a message is added.
                ejt.query(
                        "SELECT containerType, containerId, elementType, elementId FROM Hierarchy h " + "LEFT JOIN "+ table +" e ON h.containerId=e.id "
                                + "WHERE h.containerType=? AND e.id IS NULL", new Object[] { type.name() },
                        new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet rs) throws SQLException {
                                HierarchyElement e = elementMapper.mapRow(rs, 0);
                                if (e == null)
                                    messages.add("Element "+ rs.getString(3) +":"+ rs.getInt(4) +" is contained by "+ rs.getString(1) +":"+ rs.getInt(2) +" which doesn't exist");
                            }
                        });

                // Same check for the element side: columns 1 and 2 are now the element's type and
                // id, and the container is reported from columns 3 and 4.
                ejt.query(
                        "SELECT elementType, elementId, containerType, containerId FROM Hierarchy h " + " LEFT JOIN "+ table +" e ON h.elementId=e.id "
                                + "WHERE h.elementType=? AND e.id IS NULL", new Object[] { type.name() },
                        new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet rs) throws SQLException {
                                HierarchyElement e = elementMapper.mapRow(rs, 0);
                                if (e == null)
                                    messages.add("Container "+ rs.getString(3) +":"+ rs.getInt(4) + " contains "+ rs.getString(1) +":"+ rs.getInt(2) +" which doesn't exist");
                            }
                        });

                if (type.contained) {
                    // Lists rows in the type's own table that have no Hierarchy row as an element,
                    // meaning nothing contains them.
                    ejt.query("SELECT id FROM "+ table +" e " //
                            + "  LEFT JOIN Hierarchy h ON h.elementType=? AND h.elementId=e.id "+ "WHERE h.containerId IS NULL", new Object[] { type.name() },
                            new RowCallbackHandler() {
                                @Override
                                public void processRow(ResultSet rs) throws SQLException {
                                    messages.add("Entity "+ type +":"+ rs.getInt(1) +" is not contained");
                                }
                            });
                }
            }
        }

        // Only messages are returned; no row is repaired or removed.
        return messages;
    }

}
