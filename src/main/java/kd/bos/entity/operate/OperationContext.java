package kd.bos.entity.operate;

/**
 * The context of a running operation, handed to its tasks.
 */
public class OperationContext {
}
