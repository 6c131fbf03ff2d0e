package kd.bos.param.service;

/**
 * The parameter service, reached through kd.bos.service.ServiceSvcFactory.
 */
public interface IParameterHelperService {

	/**
	 * The id of the root organisation, under which system parameters are kept.
	 */
	long getParamRootOrgId();
}
