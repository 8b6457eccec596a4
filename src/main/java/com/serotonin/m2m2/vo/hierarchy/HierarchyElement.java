/*
 * Describes an item that can be placed in the hierarchy (type, id, xid, name and path) and
 * enumerates the element kinds, each constant carrying its own behaviour. Each ElementType
 * constant sends lookup by id or xid, deletion and read-permission checks to the matching DAO,
 * runtime manager or permission helper, so callers dispatch through getElementType() instead of
 * testing classes. Duplication is recursive. Device and folder copies are attached under the given
 * parent, then duplicate is called on each child's own type with the copy as the new parent.
 * Devices pass their new id down as functionalParentId, folders pass on the value they received,
 * and points are given it when copied.
 */
package com.serotonin.m2m2.vo.hierarchy;

import com.serotonin.NotImplementedException;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.rt.RuntimeManagerProvider;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.IDataPoint;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.logic.DataflowVO;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;
import com.serotonin.provider.Providers;

import java.util.List;

public interface HierarchyElement {

	public ElementType getElementType();

	public int getId();

	public String getName();

	/**
	 * Elements that make up this element's location, as lightweight SimpleElements; PathRenderer
	 * joins their names in list order, as DataflowVO does for its path tag.
	 */
	public List<SimpleElement> pathTo();

	/**
	 * Clears the cached structure.
	 * 
	 */
	public void resetPathTo();

	public String getXid();

	/**
	 * Stores three attributes per kind: the container and contained flags and a table name.
	 * dataSource, publisher and scheduleList are container only, device and folder are both, and
	 * the rest are contained only.
	 */
	public static enum ElementType {
		dataflow(false, true, "Dataflows") {

			@Override
			public void delete(HierarchyElement e) {
				// Dataflows, folders and logic blocks are removed directly through their DAO,
				// while the other deletable kinds go through the runtime manager.
				BaseDao.dataflowDao.delete(e.getId());
			}

			@Override
			public HierarchyElement duplicate(int id, HierarchyElement parent, int functionalParentId) {
				throw new NotImplementedException();
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				return true;
			}

			@Override
			public DataflowVO get(int id) {
				return BaseDao.dataflowDao.get(id);
			}

			@Override
			public DataflowVO get(String xid) {
				return BaseDao.dataflowDao.get(xid);
			}
		},

		dataSource(true, false, "dataSources") {
			@Override
			public void delete(HierarchyElement e) {
				// Deletion is routed through the runtime manager rather than the DAO, as it is for
				// devices, points, publishers, publisher points and schedules.
				Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
						.deleteDataSource(e.getId());
			}

			@Override
			public HierarchyElement duplicate(int id, HierarchyElement parent, int functionalParentId) {
				throw new NotImplementedException();
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				// The permission check is made by data source id alone; the element's other fields
				// are not consulted.
				return Permissions.hasDataSourcePermission(user, e.getId());
			}

			@Override
			public DataSourceVO<?> get(int id) {
				return BaseDao.dataSourceDao.getDataSource(id);
			}

			@Override
			public DataSourceVO<?> get(String xid) {
				return BaseDao.dataSourceDao.getDataSource(xid);
			}
		},

		device(true, true, "devices") {
			@Override
			public void delete(HierarchyElement e) {
				Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
						.deleteDevice(e.getId());
			}

			@Override
			public DeviceVO duplicate(int id, HierarchyElement parent, int functionalParentId) {
				// The copy's own id becomes the functionalParentId for the whole subtree. For
				// example, device 10 copied as 25 with child folder 3 gives folder copy 7, and a
				// point under folder 3 is then copied with copyPoint(point, 25, folder 7).
				DeviceVO copy = BaseDao.deviceDao.copyDevice(id);
				// The copy is placed under parent before recursing, because each child copy is
				// attached to copy as its parent.
				BaseDao.hierarchyDao.saveElementContainer(copy, parent);

				// Recursively copy all children
				for (HierarchyElement child : BaseDao.hierarchyDao.getChildren(ElementType.device, id))
					child.getElementType().duplicate(child.getId(), copy, copy.getId());

				return copy;
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				return true;
			}

			@Override
			public DeviceVO get(int id) {
				return BaseDao.deviceDao.get(id);
			}

			@Override
			public DeviceVO get(String xid) {
				return BaseDao.deviceDao.get(xid);
			}
		},

		folder(true, true, "Folders") {
			@Override
			public void delete(HierarchyElement e) {
				BaseDao.hierarchyDao.deleteFolder(e.getId());
			}

			@Override
			public Folder duplicate(int id, HierarchyElement parent, int functionalParentId) {
				// Copy the folder
				Folder copy = BaseDao.hierarchyDao.copyFolder(id);
				BaseDao.hierarchyDao.saveElementContainer(copy, parent);

				// Recursively copy all children
				for (HierarchyElement child : BaseDao.hierarchyDao.getChildren(ElementType.folder, id))
					child.getElementType().duplicate(child.getId(), copy, functionalParentId);

				return copy;
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				return true;
			}

			@Override
			public Folder get(int id) {
				return BaseDao.hierarchyDao.getFolder(id);
			}

			@Override
			public Folder get(String xid) {
				return BaseDao.hierarchyDao.getFolder(xid);
			}
		},

		logicBlock(false, true, "LogicBlocks") {
			@Override
			public void delete(HierarchyElement e) {
				BaseDao.logicBlockDao.delete(e.getId());
			}

			@Override
			public LogicBlockVO duplicate(int id, HierarchyElement parent, int functionalParentId) {
				// Logic blocks have no children to copy here, and functionalParentId is not used.
				LogicBlockVO copy = BaseDao.logicBlockDao.copy(id);
				BaseDao.hierarchyDao.saveElementContainer(copy, parent);
				return copy;
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				return true;
			}

			@Override
			public LogicBlockVO get(int id) {
				return BaseDao.logicBlockDao.get(id);
			}

			@Override
			public LogicBlockVO get(String xid) {
				return BaseDao.logicBlockDao.get(xid);
			}
		},

		point(false, true, "dataPoints") {
			@Override
			public void delete(HierarchyElement e) {
				Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
						.deleteDataPoint(e.getId());
			}

			@Override
			public DataPointVO duplicate(int id, HierarchyElement parent, int functionalParentId) {
				// No separate saveElementContainer call is made here; both the parent and
				// functionalParentId are handed to copyPoint.
				return BaseDao.dataPointDao.copyPoint(id, functionalParentId, parent);
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				// The element must implement IDataPoint, or the cast throws ClassCastException.
				return Permissions.hasDataPointReadPermission(user, (IDataPoint) e);
			}

			@Override
			public DataPointVO get(int id) {
				return BaseDao.dataPointDao.getDataPoint(id);
			}

			@Override
			public DataPointVO get(String xid) {
				return BaseDao.dataPointDao.getDataPoint(xid);
			}
		},

		publisher(true, false, "publishers") {
			@Override
			public void delete(HierarchyElement e) {
				Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
						.deletePublisher(e.getId());
			}

			@Override
			public HierarchyElement duplicate(int id, HierarchyElement parent, int functionalParentId) {
				throw new NotImplementedException();
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				// Only admin users may read publishers.
				return user.isAdmin();
			}

			@Override
			public PublisherVO get(int id) {
				return BaseDao.publisherDao.getPublisher(id);
			}

			@Override
			public PublisherVO get(String xid) {
				return BaseDao.publisherDao.getPublisher(xid);
			}
		},

		publisherPoint(false, true, "PublisherEntities") {
			@Override
			public void delete(HierarchyElement e) {
				Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
						.deletePublisherPoint(e.getId());
			}

			@Override
			public HierarchyElement duplicate(int id, HierarchyElement parent, int functionalParentId) {
				throw new NotImplementedException();
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				// Publisher points follow the same admin-only rule as publishers.
				return user.isAdmin();
			}

			@Override
			public PublishedPointVO get(int id) {
				return BaseDao.publisherDao.getPoint(id);
			}

			@Override
			public PublishedPointVO get(String xid) {
				return BaseDao.publisherDao.getPoint(xid);
			}
		},

		schedule(false, true, "Schedules") {
			@Override
			public void delete(HierarchyElement e) {
				Providers.get(RuntimeManagerProvider.class).getRuntimeManager()
						.deleteSchedule(e.getId());
			}

			@Override
			public ScheduleVO duplicate(int id, HierarchyElement parent, int functionalParentId) {
				throw new NotImplementedException();
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				return true;
			}

			@Override
			public ScheduleVO get(int id) {
				return BaseDao.scheduleDao.get(id);
			}

			@Override
			public ScheduleVO get(String xid) {
				return BaseDao.scheduleDao.get(xid);
			}
		},

		scheduleList(true, false, null) {
			@Override
			public void delete(HierarchyElement e) {
				// Every delete request for this kind throws, whatever element is passed.
				throw new RuntimeException("Can't delete");
			}

			@Override
			public HierarchyElement duplicate(int id, HierarchyElement parent, int functionalParentId) {
				throw new NotImplementedException();
			}

			@Override
			public boolean hasReadPermission(HierarchyElement e, User user) {
				return true;
			}

			@Override
			public <T extends HierarchyElement> T get(int id) {
				throw new NotImplementedException();
			}

			@Override
			public <T extends HierarchyElement> T get(String xid) {
				throw new NotImplementedException();
			}
		};

		/**
		 * Both flags are fixed per constant by the constructor and cannot change at runtime.
		 */
		public final boolean container;
		public final boolean contained;
		/**
		 * Null only for scheduleList.
		 */
		public final String tableName;

		ElementType(boolean container, boolean contained, String tableName) {
			this.container = container;
			this.contained = contained;
			this.tableName = tableName;
		}

		/**
		 * Takes the id of the element to copy rather than an instance. functionalParentId is set
		 * by device duplication to the new device id and is passed through folders to points.
		 */
		public abstract <T extends HierarchyElement> T duplicate(int id, HierarchyElement parent, int functionalParentId);

		/**
		 * Each kind removes the element by its id; the other fields of e are not used by any of
		 * the shown implementations.
		 */
		public abstract void delete(HierarchyElement e);

		/**
		 * Rules differ per kind: data sources and points consult Permissions, publishers and
		 * publisher points require admin, and the rest return true.
		 */
		public abstract boolean hasReadPermission(HierarchyElement e, User user);

		/**
		 * The return type is inferred at the call site, so assigning the result to the wrong
		 * element class fails with ClassCastException there.
		 */
		public abstract <T extends HierarchyElement> T get(int id);

		public abstract <T extends HierarchyElement> T get(String xid);
	}
}
