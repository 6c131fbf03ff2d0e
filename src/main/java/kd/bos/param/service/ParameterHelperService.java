package kd.bos.param.service;

/**
 * The parameter service of this project (registered in META-INF/services): the root
 * organisation id is the system property param.rootOrgId, 1 by default.
 */
public class ParameterHelperService implements IParameterHelperService {

	@Override
	public long getParamRootOrgId() {
		// Long.getLong falls back to 1 when the property is unset or not a number.
		return Long.getLong("param.rootOrgId", 1L);
	}
}
