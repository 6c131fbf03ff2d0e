package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The data model of a form page: one bill of the named entity type, kept between requests in the
 * page cache under the page id. The caller creates it with a map of the page's services, which
 * the model also registers its event proxy and change container in.
 */
public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(String entityName, String pageId, Map<Class<?>, Object> services) {
		super(entityName, pageId, services);
	}

	/**
	 * Loads no referenced objects yet: rows read back from the page cache keep only the keys of
	 * their basedata fields (name_id).
	 */
	@Override
	public void fillReferenceData(Object[] dataEntities, IDataEntityType dt) {
	}
}
