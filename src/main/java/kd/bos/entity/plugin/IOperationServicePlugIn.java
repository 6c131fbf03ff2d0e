/*
 * Declares the calls an operation makes on each plugin. Setters hand over the context, progress
 * and result, and the remaining methods are events around validation, the transaction and its
 * rollback, the audit log and the return. Split-page support is the one query: a boolean the
 * operation reads rather than an event it raises.
 */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.plugin.args.ValidatePrefixArgs;

/**
 * An operation plugin: the events an operation raises, in the order the operation raises them.
 */
public interface IOperationServicePlugIn {

	/**
	 * operateMeta is a plain map of the operation's metadata; AbstractOperationServicePlugIn keeps
	 * the reference it is given.
	 */
	void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option);

	void setOperateProgress(OperateProgress operateProgress);

	void initialize(InitOperationArgs e);

	void initializeOperationResult(OperationResult result);

	void onPreparePropertys(PreparePropertysEventArgs e);

	void onAddValidators(AddValidatorsEventArgs e);

	void validatePrefix(ValidatePrefixArgs e);

	/**
	 * Whether the plugin gets the transaction events when entry rows are split into pages.
	 */
	boolean isSupportSplitPageMode();

	/**
	 * BeforeOperationArgs lets a plugin cancel the operation through setCancel.
	 */
	void beforeExecuteOperationTransaction(BeforeOperationArgs e);

	void beginOperationTransaction(BeginOperationTransactionArgs e);

	void endOperationTransaction(EndOperationTransactionArgs e);

	void rollbackOperation(RollbackOperationArgs e);

	void afterExecuteOperationTransaction(AfterOperationArgs e);

	void beforeSaveAuditLog(BeforeSaveAuditLogArg e);

	void onReturnOperation(ReturnOperationArgs e);
}
