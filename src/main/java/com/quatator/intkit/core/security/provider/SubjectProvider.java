package com.quatator.intkit.core.security.provider;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.id.IdProvider;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.intkit.core.security.model.IntKitUserInfo;
import com.quatator.intkit.core.security.profile.IntKitSecurityProfileManager;
import com.quatator.logging.LoggingManager;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.service.ServiceException;
import com.quatator.service.v200.security.SecurityProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.text.StringUtilities;
import com.quatator.ws.soap.SOAPFaultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.soap.SOAPFault;

/**
 * A helper class for the carrier security provider class. IntKit uses an api to accomplish this task.
 * <p>
 * When the subject has an encrypted password credential, it is decrypted before the security profile is requested.
 */
class SubjectProvider {

    /**
     * Logger is named after the package rather than the class, so it shares level settings with
     * the other provider helpers.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(SubjectProvider.class.getPackage().getName());

    private final IntKitSecurityProvider securityProvider;
    /**
     * Single-entry memo of the most recent subject built by this instance; both getSubject
     * overloads return it when the login id or subject id matches, skipping the backend call.
     */
    private IntKitSubject lastSubjectRetrieved;

    /**
     * Ids here come from the "subject" id space, so the same backend subject id always maps to the
     * same Id within this provider.
     */
    private final IdProvider idProvider;
    
    // ========================================================================================
    // Cache to memoize explicit user group to subject list mappings for this application instance
    // ========================================================================================    
    private static final ObjectCache<Id, List<IntKitSubject>> SUBJECTS_BY_USERGROUP_REPO = createSubjectsByUserGroupRepository();   

    private static ObjectCache<Id,List<IntKitSubject>> createSubjectsByUserGroupRepository() {
        // Entry age defaults to 10 minutes when
        // "security.subjects_by_usergroup_repo_age_in_minutes" is not set.
        FixedTimeCacheRefresher<List<IntKitSubject>> cacheRefresher = new FixedTimeCacheRefresher<List<IntKitSubject>>(AppProperties.getAppProperties().getIntProperty("security.subjects_by_usergroup_repo_age_in_minutes", 10));                
        // At most 100 user groups are held by default, set by
        // "security.subjects_by_usergroup_repo_max_size".
        return new ObjectCache<Id,List<IntKitSubject>>(cacheRefresher, AppProperties.getAppProperties().getIntProperty("security.subjects_by_usergroup_repo_max_size", 100), true);
    }    
    
    /**
     * Constructor to instantiate provider with the carrier security provider
     * 
     * @param carrierSecurityProvider the carrier security provider instance that contains the underlying factory 
     * necessary to create new user class instances.
     */
    public SubjectProvider(IntKitSecurityProvider carrierSecurityProvider) {
        this.securityProvider = carrierSecurityProvider;
        this.idProvider = new IdProvider("subject", IdProvider.IdType.Integer, null);        
    }

    /**
     * Retrieves subject details from underlying provider.
     *
     * @param loginId the loginId of the subject to be retrieved
     * @return a subject object representing the user specified by the loginId and its attributes.
     * @throws SecurityException If data cannot be retrieved.
     */
    public ISubject getSubject(String loginId) throws SecurityException {  

        // already did the lookup
        if (lastSubjectRetrieved != null && lastSubjectRetrieved.getLoginId().equals(loginId)) {
            return lastSubjectRetrieved;
        }
        
        IntKitSecurityProfileManager securityProfileManager = 
                (IntKitSecurityProfileManager) SecurityProfileManager.get();        

        // The stored subject supplies the encrypted password credential for the profile request;
        // it may be null, and then the request goes out without a password.
        ISubject subjectOfInterest = securityProfileManager.getSubject(loginId);
        APDataCollection securityProfileXML = getSubject(subjectOfInterest, loginId);
        // A sender fault from the backend comes back as null, so an unknown login id yields null
        // here rather than an exception.
        if (securityProfileXML == null) {
            return null;
        }        
        // Null indices read the first subject occurrence in the profile document.
        IntKitSubject subject = createSubject(securityProfileXML, null);
        // The raw profile is kept on the subject because UserGroupProvider.getUserGroups later
        // parses its user groups from this same document.
        subject.setBackendProfileData(securityProfileXML);

        // Only a successful lookup replaces the memo; a null result leaves the previous subject in
        // place.
        this.lastSubjectRetrieved = subject;
        return lastSubjectRetrieved;
    }

    
    /**
     * Given a blob of xml that contains subject profile info and what occurrence in the xml to locate subject 
     * profile information, build an IntKitSubject and return it.
     * 
     * @param xmlDoc the blob of xml to search for information.
     * @param indices the occurrence in the blob that specifies the location of information.
     * 
     * 
     * @return a subject object
     * 
     * @throws SecurityException
     */
    private IntKitSubject createSubject(APDataCollection xmlDoc, int[] indices) throws SecurityException {

        String loginId = xmlDoc.getFieldValue("subject.@name", indices, null);
        
        // This code will use backend subject id to generate an id that will be 
        // consistent anytime the same backend subject id is encountered.
        Id subjectId =  IntKitSecurityProvider.acquireId(idProvider, xmlDoc.getFieldValue("subject.@id", indices, null), loginId);
        LOGGER.fine(String.format("Building subject instance for subject id: '%s'", subjectId)); 
        IUserPrincipal user = this.securityProvider.getFactory().createUserPrincipal(subjectId, loginId);
        IntKitSubject subject = (IntKitSubject) this.securityProvider.getFactory().createSubject(user);
        IntKitUserInfo userInfo = (IntKitUserInfo) this.securityProvider.getFactory().createUserInfo();
        subject.setUserInfo(userInfo);
        
        // Missing name and email become empty strings; missing boolean flags default to false,
        // except isProducer, which defaults to true.
        userInfo.setFullName(xmlDoc.getFieldValue("subject.fullName", indices, ""));
        userInfo.setEmailAddress(xmlDoc.getFieldValue("subject.emailAddress", indices, ""));
        subject.setAccountLocked(Boolean.parseBoolean(xmlDoc.getFieldValue("subject.accountLocked", indices, Boolean.FALSE.toString())));
        subject.setAccountExpired(Boolean.parseBoolean(xmlDoc.getFieldValue("subject.accountExpired", indices, Boolean.FALSE.toString())));
        subject.setPasswordExpired(Boolean.parseBoolean(xmlDoc.getFieldValue("subject.passwordExpired", indices, Boolean.FALSE.toString())));         
        subject.setProducer(Boolean.parseBoolean(xmlDoc.getFieldValue("subject.isProducer", indices, Boolean.TRUE.toString()))); 
        
        LOGGER.fine(String.format("Successfully built subject instance for subject id: '%s'", subjectId));
        return subject;
    }

    /**
     * Retrieves subject details from underlying provider.
     *
     * @param subjectId the id of the subject to be retrieved
     * @return a subject object representing the user specified by the subject id and its attributes.
     * @throws SecurityException If data cannot be retrieved.
     */
    public ISubject getSubject(Id subjectId) throws SecurityException {        

        // already did the lookup
       if (lastSubjectRetrieved != null && lastSubjectRetrieved.getId().equals(subjectId)) {
            return lastSubjectRetrieved;
        }            

       // get actual loginId that corresponds to the provided subject Id!
       String loginId = IntKitSecurityProvider.reverseLookup(idProvider, subjectId);                              
       return getSubject(loginId);      
    }
    
    /**
     * Retrieves subject details from underlying provider.
     *
     * @param subjectOfInterest the subject whose stored credentials are used, may be {@code null}
     * @param loginId the loginId of the subject to be retrieved
     * @return the xml blob that subject details from underlying provider, or {@code null} on a sender fault.
     * @throws SecurityException If data cannot be retrieved.
     */ 
    private APDataCollection getSubject(ISubject subjectOfInterest, String loginId) throws SecurityException {

        String password = null;
        if (subjectOfInterest != null) {
            String ePassword = CredentialsAgent.get().getEncryptedCredentialValue(subjectOfInterest, "epassword");
            // Only a non-empty encrypted value is decrypted; otherwise the password stays null.
            if (!StringUtilities.isEmpty(ePassword)) {
                password = CredentialsAgent.get().decrypt(ePassword);
            }
        }
        try {
            SecurityProvider apiSecurityProvider = new SecurityProvider();
            return apiSecurityProvider.getSecurityProfile(loginId, password, false);
        } catch (ServiceException serviceException) {
            SOAPFault soapFault = serviceException.getSoapFault();
            // Only a sender fault is treated as "no such subject"; any other fault, or an
            // exception with no SOAP fault, becomes a SecurityException.
            if (soapFault != null && SOAPFaultCode.Sender.getQName().equals(soapFault.getFaultCodeAsQName())) {
                return null;
            }
            throw new SecurityException(serviceException);
        }

    } 
    
    /**
     * Retrieves list of participating subjects in the given user group.
     *
     * @param userGroupId the id of the usergroup whose subject list to be retrieved
     * @return the xml blob describing the subjects of the user group.
     * @throws SecurityException If data cannot be retrieved.
     */
    private APDataCollection getSubjects(Id userGroupId) throws SecurityException {
        
        SecurityProvider apiSecurityProvider = new SecurityProvider();
        try {
            return apiSecurityProvider.getUsersForUserGroup(userGroupId);            
        } catch (ServiceException serviceException) {
            throw new SecurityException(serviceException);
        }
    }    

    public List<IntKitSubject> getSubjectsForUserGroup(Id userGroupId) throws SecurityException {
        
        // A cached list is returned as is, so callers share it and must not modify it.
        List<IntKitSubject> users = SUBJECTS_BY_USERGROUP_REPO.lookup(userGroupId);
        if (users != null) return users;
        users = new ArrayList<>();

        APDataCollection subjectXML = getSubjects(userGroupId);
        // One subject is built per "subject" occurrence; a group with no subjects caches an empty
        // list.
        for(int [] index : subjectXML.createIndexTraversalBasis("subject")) {
            IntKitSubject subject = createSubject(subjectXML, index);
            users.add(subject);
        }

        // The cache is filled only after every subject is built, so a failure part way through
        // caches nothing.
        SUBJECTS_BY_USERGROUP_REPO.update(userGroupId, users);
        return users;
    }
}
