package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.cache.TableModelCache;

/**
 * The data model of a form page: one bill of the named entity type, kept between requests in the
 * page cache under the page id. The caller creates it with a map of the page's services, which
 * the model also registers its event proxy and change container in. A page started in table mode
 * keeps its entry rows in the database work table instead (TableModelCache).
 */
public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(String entityName, String pageId, Map<Class<?>, Object> services) {
		super(entityName, pageId, services);
	}

	/**
	 * On when the page was started in table mode (TableModelCache.initTable marks the page in the
	 * distributed cache), so every later request's model of the page reads the work table.
	 */
	@Override
	public boolean useTableCache() {
		return TableModelCache.isTableCache(getPageId());
	}

	/**
	 * Loads no referenced objects yet: rows read back from the page cache keep only the keys of
	 * their basedata fields (name_id).
	 */
	@Override
	public void fillReferenceData(Object[] dataEntities, IDataEntityType dt) {
	}
}
