/*
 * Stores what the operation hands over in fields. The entity type, operation metadata, option and
 * progress are protected, so subclasses read them directly, while the result is private and read
 * through getOperationResult. The event methods have empty bodies, so a subclass that calls super
 * on them gets no extra work.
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
 * Base of operation plugins: keeps the context, progress and result the operation hands over, and
 * ignores every event a subclass does not override. Not split-page capable unless overridden.
 */
public abstract class AbstractOperationServicePlugIn implements IOperationServicePlugIn {

	protected MainEntityType billEntityType;

	protected Map<String, Object> operateMeta;

	protected OperateOption operateOption;

	protected OperateProgress operateProgress;

	/**
	 * Private, unlike the other fields; subclasses must use getOperationResult, which returns null
	 * until initializeOperationResult has run.
	 */
	private OperationResult operationResult;

	@Override
	public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
		// Each call replaces all three fields, and null arguments are stored as given.
		this.billEntityType = billEntityType;
		this.operateMeta = operateMeta;
		this.operateOption = option;
	}

	@Override
	public void setOperateProgress(OperateProgress operateProgress) {
		this.operateProgress = operateProgress;
	}

	@Override
	public void initializeOperationResult(OperationResult result) {
		// Keeps a reference to the operation's result object, so later changes to that object show
		// through getOperationResult.
		this.operationResult = result;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	@Override
	public void initialize(InitOperationArgs e) {
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	@Override
	public void validatePrefix(ValidatePrefixArgs e) {
	}

	/**
	 * Returning false keeps this plugin out of the transaction events when entry rows are split
	 * into pages; a subclass that handles paged rows must override this and return true.
	 */
	@Override
	public boolean isSupportSplitPageMode() {
		return false;
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	@Override
	public void beforeSaveAuditLog(BeforeSaveAuditLogArg e) {
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
	}
}
