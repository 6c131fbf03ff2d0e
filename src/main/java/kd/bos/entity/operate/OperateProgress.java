package kd.bos.entity.operate;

/**
 * The progress reporter of a running operation, handed to its plugins.
 */
public class OperateProgress {
}
