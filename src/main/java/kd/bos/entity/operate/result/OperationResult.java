package kd.bos.entity.operate.result;

/**
 * The result of an operation, handed to its plugins and tasks.
 */
public class OperationResult {
}
