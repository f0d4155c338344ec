package com.quatator.intkit.core.product;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.logging.ExceptionLogger;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.product.ExternalProdDefListProvider;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.shared.APException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.xpath.XPathException;

import java.util.Calendar;
import java.util.List;

/**
 * Connector that retrieves the external product definition list for the work item's line of business and appends
 * it to the personal or commercial policy aggregate when the data collection does not already contain one.
 */

public class ExternalProdDefListConnectorManager extends ConnectorManager{

	@Override
	public Outcome execute(ConnectorDataBundle dataBundle) throws APException {		
		// shouldRun always returns true, so this branch is never taken.
		if(!shouldRun()) {
			return Outcome.CONDITIONS_NOT_MET;
		}
		APDataCollection dataCollection = dataBundle.getDataCollection();			
		PolicyType policyType = new PolicyType(dataCollection);
		String policyTypeStr = "";		
		// 1 is a personal policy, 2 a commercial one
		if(policyType.getPolicyType() == 1){
			policyTypeStr = "PersPolicy";
		} else if (policyType.getPolicyType() == 2){
			policyTypeStr = "CommlPolicy";
		} else {
			throw new APException(this.getClass()+"Connector execute method failed. Unsupported Policy Type");		
		}				
		
		// When the aggregate already holds ExternalProdDef entries no service call is made, which
		// stops duplicate lists from being appended on repeated runs.
		if(dataCollection.getCount(policyTypeStr+".ExternalProdDefList.ExternalProdDef") > 0) {
			return Outcome.CONDITIONS_MET;
		}
		
		ILOBWorkItem workItem = (ILOBWorkItem)dataBundle.getControlData().getWorkItem();
		try {
			// valueOf throws an IllegalArgumentException, which is not caught here, if the LOB has
			// no matching ProductCode constant.
			ProductCode productCode = ProductCode.valueOf(workItem.getLOB());
			String userGroupId = "1";
			// A copy of the work item's effective date is moved one minute forward for the call;
			// the work item keeps its own date.
			Calendar effectiveDate = (Calendar) workItem.getEffectiveDate().get().clone();
			effectiveDate.add(Calendar.MINUTE, 1);
			APDataCollection responseAPData = new ExternalProdDefListProvider().getExternalProdDefList(userGroupId, productCode, effectiveDate);				
			List<Aggregate> aggregates = responseAPData.selectNodes(policyTypeStr+"/ExternalProdDefList");			  
			for(Aggregate aggregate : aggregates) {
				// Each aggregate is cloned before it is appended to the work item's collection, so
				// the response's nodes are not moved out of the response.
				aggregate=(Aggregate)aggregate.clone();
				aggregate.appendTo(dataCollection, policyTypeStr, null);					
			}						 
		} catch (ServiceException serviceException) {
			ExceptionLogger.log(serviceException, this.getClass(), "execute");
			throw new APException(serviceException);
		} catch (XPathException ex) 	{	
			throw new APException(ex);
		}		
		return Outcome.CONDITIONS_MET;
	}
	
	@Override
    public boolean postProcess(ConnectorDataBundle dataBundle) {
        // Always false, so no post-processing is reported.
        return false;

    } 
	
	/**
	 * Determines whether the connector should run; it always does.
	 */
	private boolean shouldRun() { 
		return(true);
	}

}
