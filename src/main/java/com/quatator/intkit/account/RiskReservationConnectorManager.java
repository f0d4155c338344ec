/*
 * Decides a connector outcome by asking the external account provider whether a risk is reserved.
 * It returns CONDITIONS_MET only when account integration is enabled, the work item has a related
 * account that has an external id, a producer contract number is present, and the provider reports
 * the risk for the transaction's line of business as reserved. In that case it also adds a
 * localized error naming the line of business, the account's entity name and its account number.
 * Every other path returns CONDITIONS_NOT_MET, and SQL and service failures are logged and
 * rethrown as APException.
 */
package com.quatator.intkit.account;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.id.Id;
import com.quatator.intkit.core.IntegrationKitFeature;
import com.quatator.intkit.core.locale.IIntegrationLocaleConstants;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.account.AccountProvider;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.SQLException;

/**
 * Connector to check whether a risk is already reserved on the related account for the producer.
 *
 */
public class RiskReservationConnectorManager extends ConnectorManager {
    /**
     * Depending on integration kit features, this connector asks the account provider to
     * see if the risk on the relevant Transaction is reserved for the chosen producer
     * 
     */
    @Override
    public Outcome execute(final ConnectorDataBundle dataBundle) throws APException {
 
        // The feature check comes before any casting or data access, so a disabled integration
        // costs no reads.
        if (!IntegrationKitFeature.isAccountIntegrationEnabled())
            return Outcome.CONDITIONS_NOT_MET;

        // The control data's work item must be an ILOBWorkItem; any other type makes this cast
        // throw ClassCastException.
        ILOBWorkItem workItem = (ILOBWorkItem) dataBundle.getControlData().getWorkItem();
        Id relatedAccount = workItem.getRelatedAccountId();
       
        // Both a null id and one equal to NULL_ACCOUNT_ID mean there is no related account to
        // check.
        if (null == relatedAccount || ILOBWorkItem.NULL_ACCOUNT_ID.compareTo(relatedAccount) == 0) {
            return Outcome.CONDITIONS_NOT_MET;
        }
        
        APDataCollection dataCollection = dataBundle.getDataCollection();
        // The default is null when the field is absent, and the isEmpty check below treats that
        // the same as a blank value.
        String producerCode = dataCollection.getFieldValue("Producer.ProducerInfo.ContractNumber", null);

        if (StringUtilities.isEmpty(producerCode)) {
            return Outcome.CONDITIONS_NOT_MET;
        }

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            IntegrationAccount account = null;
            ISecurityProfile securityProfile = dataBundle.getDataManager().getSecurityProfile();

            IWorkItemManager accountManager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
            // The account is read with the caller's security profile and cast to
            // IntegrationAccount to reach its external id.
            account =  (IntegrationAccount) accountManager.read(dra.getConnection(true), 
                                                     relatedAccount, securityProfile);
            // The agent is closed once the read is done, because the rest of the method does not
            // use its connection; the finally block closes it again on every path.
            dra.closeDatabaseResources(this);

            Id externalAccountId = account.getExternalId();
            
            // An account with no external id cannot be queried at the provider, so it yields
            // CONDITIONS_NOT_MET.
            if (!ILOBWorkItem.NULL_ACCOUNT_ID.equals(externalAccountId)) {

                Transaction transaction = dataBundle.getPage().getOwningTransaction();
                LOBCode lobCode = transaction.getLobCode();
                                
                User user = UserFactory.create(securityProfile);
                AccountProvider accountProvider = new AccountProvider(user);
                
                // The provider gets the external account id as a string, the producer contract
                // number and the line-of-business code converted to a ProductCode.
                boolean isReserved = accountProvider.isRiskReserved(externalAccountId.toString(), producerCode, ProductCode.valueOf(lobCode.getCode()));                                                      

                if (isReserved) {
                    // The English text is the fallback when the bundle lacks the key.
                    String riskReservedMessageTemplate = ResourceBundleManager.get().getString(IIntegrationLocaleConstants.INTKIT_MESSAGES_BUNDLE,
                            "message.account.riskReserved", "A risk of this type already reserved on this account by another individual");
                    // The substitutions are made in this order: line-of-business description,
                    // entity name, account number.
                    String riskReservedMessage = ResourceBundleStringUtils.makeSubstitutions(riskReservedMessageTemplate, lobCode.getDescription(),
                            account.getEntityName(), account.getAccountNumber());

                    messageMap.addMessage("error", this.getClass().getName(), null, riskReservedMessage);
                }
                // CONDITIONS_MET signals a reservation conflict, and it is the only outcome paired
                // with the error message above.
                return isReserved ? Outcome.CONDITIONS_MET : Outcome.CONDITIONS_NOT_MET;
                
            } else {
                return Outcome.CONDITIONS_NOT_MET;
            }
        } catch (SQLException sqlException) {
            ExceptionLogger.log(sqlException, this.getClass(), "execute");
            // Checked failures from the read or the provider are logged and rethrown wrapped as
            // APException, the type this method declares.
            throw new APException(sqlException);
        } catch (ServiceException serviceException) {
            ExceptionLogger.log(serviceException, this.getClass(), "execute");
            throw new APException(serviceException);
        } finally {
            dra.closeDatabaseResources(this);
        }

    }

    /**
     * Nothing to do after execution; always succeeds.
     */
    @Override
    public boolean postProcess(final ConnectorDataBundle dataBundle) {
        // No post processing needed
        return true;
    }

}
