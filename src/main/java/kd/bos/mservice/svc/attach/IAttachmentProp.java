package kd.bos.mservice.svc.attach;

/**
 * Marks an attachment field, whose rows are copied by the attachment service.
 */
public interface IAttachmentProp {
}
