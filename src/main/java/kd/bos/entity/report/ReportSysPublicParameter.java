/*
 * Reads report row limits from the cached system parameters of a fixed app, falling back to a
 * default when a value is missing or not positive.
 */
package kd.bos.entity.report;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;

public class ReportSysPublicParameter {
	public static final int MAX_QUERY_LIMIT_UNIT = 10000;
	
	public static int getMaxQueryLimit()
	{
		int totallimit = getLimit("totallimit");

		//如果小于等于0则赋默认值
	    if(totallimit<=0){
	        // A missing parameter comes back as 0 from getLimit, so this default also covers that
	        // case.
	        return 10;
	    }
		return totallimit;
	}
	
	public static int getMaxExportLimit()
	{
		int totallimit = getLimit("exporttotallimit");

		//如果小于等于0则赋默认值
		if(totallimit<=0){
			return 1000;
		}

		return totallimit;
	}
	
    private static int getLimit(String key)
    {
        // Parameters are looked up by the fixed app id and view type under the parameter root
        // organization.
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setViewType("15");
        param.setOrgId( ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        Map<String, Object> sysParam = ParameterReader.loadSystemParameterFromCache(param);
        
        int totallimit=0;
        if (sysParam!=null&&sysParam.get(key)!=null) {
            // A stored value that is not an integer makes parseInt throw NumberFormatException.
            totallimit = Integer.parseInt(sysParam.get(key).toString());
        }
        return totallimit;
    }
}
