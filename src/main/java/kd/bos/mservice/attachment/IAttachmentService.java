package kd.bos.mservice.attachment;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Attachment service: copies the attachments of one attachment field into another for a page.
 */
public interface IAttachmentService {

	/**
	 * Rows of source are copied into target, for the page named by pageId.
	 */
	void copyAttachmentField(DynamicObjectCollection source, DynamicObjectCollection target, String pageId);
}
