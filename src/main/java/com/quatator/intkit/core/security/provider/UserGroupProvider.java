package com.quatator.intkit.core.security.provider;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.id.IdProvider;
import com.quatator.intkit.core.security.model.IntKitLicensingInfo;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.intkit.core.security.model.IntKitUserGroup;
import com.quatator.intkit.core.security.model.IntKitUserGroupContactInfo;
import com.quatator.intkit.core.security.model.IntKitUserGroups;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.service.ServiceException;
import com.quatator.service.text.StringUtilities;
import com.quatator.service.v200.security.SecurityProvider;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.ObjectCache;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * A helper class for the carrier security provider class. IntKit uses an api to accomplish this task.
 * <p>
 * Resolves user groups, their roles and their licensing information.
 */
class UserGroupProvider {
    
    /**
     * Logger is named after the package, so it shares level settings with the other provider
     * helpers.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(UserGroupProvider.class.getPackage().getName());    
    
    // =============================================================================================
    // Some user groups are fake... they exist only within the AP application and not the backends.
    // The big example is the notion of an 'internal user group'. Since this is only really used 
    // within the AP platform, these are denoted using fake ID values.    
    // =============================================================================================   
    private static final int FAKE_INTERNAL_USER_GROUP_ID_VALUE = -2000;
    private static final Id FAKE_INTERNAL_USER_GROUP_ID = new Id(FAKE_INTERNAL_USER_GROUP_ID_VALUE);    
    private static final String FAKE_INTERNAL_USER_GROUP_NAME = "Internal User Group";
   
    /**
     * Ids here come from the "usergroup" id space; licensing ids use the same space, which is what
     * lets a license be matched to its user group by Id.
     */
    private final IdProvider idProvider;
    private final SecurityModelFactory factory;

    /**
     * Local data class to convey information user groups and roles information.
     */
    final static class UserGroupAndRoles {
        
        private final IntKitUserGroup userGroup;
        private final List<String> roles = new ArrayList<>();        

        public UserGroupAndRoles(IntKitUserGroup userGroup) {                
            this.userGroup = userGroup;
        }        
        
        /**
         * Duplicates are kept; nothing checks whether a role is already present.
         */
        public void addRole(String roleName) { roles.add(roleName); }
        /**
         * Returns the live list, not a copy.
         */
        public List<String> getRoles() { return roles; }
        public IntKitUserGroup getUserGroup() { return userGroup; }
        
        @Override
        public String toString() {
            return "UserGroupAndRoles [userGroup=" + this.userGroup + ", roles=" + this.roles + "]";
        }
    }    
    
    // =============================================================================
    // Cache to memoize user group map -- static to this application instance
    // =============================================================================    
    private final static Integer CACHE_KEY = Integer.valueOf(1);
    private static final ObjectCache<Integer, Map<Id,UserGroupAndRoles>> USER_GROUP_REPO = createUserGroupRepository();

    private static ObjectCache<Integer, Map<Id,UserGroupAndRoles>> createUserGroupRepository() {
        FixedTimeCacheRefresher<Map<Id,UserGroupAndRoles>> cacheRefresher = new FixedTimeCacheRefresher<Map<Id,UserGroupAndRoles>>(AppProperties.getAppProperties().getIntProperty("security.usergroup_repo_age_in_minutes", 10));
        // A size of 1 is enough because only CACHE_KEY is ever stored.
        return new ObjectCache<Integer, Map<Id,UserGroupAndRoles>>(cacheRefresher, 1, true); // only main entry
    }

    private static final ObjectCache<Integer,Map<Id,List<IntKitLicensingInfo>>> LICENSE_INFO_REPO = createLicensingInfoRepository();    

    private static ObjectCache<Integer,Map<Id,List<IntKitLicensingInfo>>> createLicensingInfoRepository() {
        // Licensing data has its own age setting, so it can be refreshed more often than the user
        // group map; both default to 10 minutes.
        FixedTimeCacheRefresher<Map<Id,List<IntKitLicensingInfo>>> cacheRefresher = new FixedTimeCacheRefresher<Map<Id,List<IntKitLicensingInfo>>>(AppProperties.getAppProperties().getIntProperty("security.licensing_repo_age_in_minutes", 10));        
        return new ObjectCache<Integer,Map<Id,List<IntKitLicensingInfo>>>(cacheRefresher, 1, true);
    }     
    
    /**
     * Constructor to instantiate provider.
     */
    public UserGroupProvider(
            IntKitSecurityProvider carrierSecurityProvider
            ) {
        this.factory = carrierSecurityProvider.getFactory();
        this.idProvider = new IdProvider("usergroup", IdProvider.IdType.Integer, null);
    }

    /**
     * Resolve user groups specific to the subject. Note that this method does not loop through all of the user 
     * groups for a subject to find the valid ones. It parses the data from the backend security profile data that was 
     * saved out when the subject was fetched
     *
     * @param subject the subject whose user groups are to be retrieved
     * @return a collection of user groups relevant to the subject
     * @throws SecurityException If data cannot be retrieved.
     */
    public  IUserGroups getUserGroups(ISubject subject) throws SecurityException {
        
        // Expects user info to be set on the subject; a subject without it fails here.
        LOGGER.info(String.format("Resolving user groups specific to subject id = '%s', name = '%s'.", subject.getId(), subject.getUserInfo().getFullName()));

        IntKitUserGroups userGroups = (IntKitUserGroups) this.factory.createUserGroups();

        // The cast needs the IntKitSubject built by SubjectProvider, since the profile data below
        // comes from it.
        IntKitSubject carrierSubject = (IntKitSubject) subject;
        
        // Set up a variable that we'll use again and again in the next section of code.
        IntKitUserGroup userGroup = null;

        // --------------------------------------------------------------------------------------------------        
        // An Internal User has a special user group that is needed by the underpinning application code... 
        // --------------------------------------------------------------------------------------------------
        if (carrierSubject.isInternalUser()) {
            // Internal users get only the fake group; no profile data is read, and no primary
            // group is set.
            userGroup = createInternalUserGroup();            
            userGroups.add(userGroup);
        }
        
        // --------------------------------------------------------------------------------------
        //  Otherwise use the relevant source data to setup the user groups with their backend ids        
        // --------------------------------------------------------------------------------------        
        else {
      
            APDataCollection securityProfileXML = carrierSubject.getBackendProfileData();
            Map<Id, List<IntKitLicensingInfo>> licensingInfoMap = getLicensingInfoMap();
            
            // Walks every userGroup in the profile document saved when the subject was fetched; no
            // backend call is made per group.
            for (int [] uIx : securityProfileXML.createIndexTraversalBasis("userGroups.userGroup")) {
                
                String idValue = securityProfileXML.getFieldValue("userGroups.userGroup.@id", uIx, null);
                String name = securityProfileXML.getFieldValue("userGroups.userGroup.@name", uIx, null);  

                Id userGroupId =  IntKitSecurityProvider.acquireId(idProvider,idValue,name);                
                // The id must be acquired exactly as in buildUserGroup for this lookup into the
                // cached map to hit.
                userGroup = getUserGroup(userGroupId);  
                
                if (userGroup == null) {
                    // ---------------------------------------------------------------------------------------------------------
                    // this can happen if user group changes after app start. Create the user group on the fly - and log a message
                    // ---------------------------------------------------------------------------------------------------------
                    LOGGER.info(String.format("Unable to resolve user group with id '%s' and name '%s' through user group map. Creating on the fly user group.", userGroupId, name));
                    // A group missing from the map gets a fresh instance with only name and
                    // licensing; it has no contact info, type, parent or roles.
                    userGroup = (IntKitUserGroup) this.factory.createUserGroup(userGroupId); 
                    userGroup.setName(name);                
                    // The license map may not contain this id, and then null is passed to
                    // setLicensingInfo.
                    userGroup.setLicensingInfo(licensingInfoMap.get(userGroupId));
                }
                else {
                    LOGGER.info(String.format("Resolved user group with id '%s' and name '%s' through user group map.", userGroupId, name));
                    // The cached group is shared by all callers, so it is cloned before a
                    // principal is added; changing the shared instance would leak this subject
                    // into every later lookup.
                    userGroup = (IntKitUserGroup) userGroup.clone();
                }

                userGroup.addUserPrincipal(subject.getPrincipal());
                LOGGER.fine(String.format("Loading user group with id '%s' and name '%s'", userGroupId, name));
                userGroups.add(userGroup);

                // Only a value of exactly 1 marks the primary group; a missing attribute defaults
                // to "0". A value that is not a number throws NumberFormatException.
                boolean isPrimary = Integer.valueOf(securityProfileXML.getFieldValue("userGroups.userGroup.@isPrimary", uIx, "0")) == 1;
                if (isPrimary) {
                    // If several groups are marked primary, the last one in the document wins.
                    userGroups.setPrimaryDefaultUserGroup(userGroup);
                    userGroups.setPrimaryUserGroup(userGroup);
                }
            }
        }
        return userGroups;        
    }
    
    /**
     * Creates the fake internal user group that does not exist in the backend. 
     */
    private IntKitUserGroup createInternalUserGroup() {
        
        IntKitUserGroup userGroup = (IntKitUserGroup) this.factory.createUserGroup(FAKE_INTERNAL_USER_GROUP_ID); 
        userGroup.setName(FAKE_INTERNAL_USER_GROUP_NAME);
        return userGroup;
    }
    
    /**
     * Retrieve a user group map that has been delivered by the backend platform.
     * The user group map will contain all user groups defined by the system.
     * <p>
     * As user groups are added to the backend configuration, a
     * refresh of security cache should trigger synchronization of the new user 
     * groups used by this application.
     *
     * @return A map of user group ids with the user group and roles object
     * @throws SecurityException If the mapping cannot be built.
     */
    public Map<Id, UserGroupAndRoles> getUserGroupMap() throws SecurityException {
       
        // Return all user groups as setup in the enterprise.
        Map<Id, UserGroupAndRoles> userGroupMap = USER_GROUP_REPO.lookup(CACHE_KEY);
        // Rebuilt after expiry or on first use. Two threads can both miss the cache and both build
        // the map; the later update replaces the earlier one.
        if(userGroupMap == null) {
            userGroupMap = createUserGroupMap();
            USER_GROUP_REPO.update(CACHE_KEY, userGroupMap);
        }
        return userGroupMap;
    }
    
    /**
     * This method looks for user groups that match by id
     * 
     * @param userGroupId the id of the user group to find.
     * 
     * @return an IntKitUserGroup object if found, {@code null} otherwise
     * @throws SecurityException
     */
    public IntKitUserGroup getUserGroup(Id userGroupId) throws SecurityException  {
        
        Map<Id, UserGroupAndRoles> userGroupMap = getUserGroupMap();
        // Returns the shared cached instance, not a copy.
        UserGroupAndRoles uGroupAndRoles = userGroupMap.get(userGroupId);
        if (uGroupAndRoles != null) {
            return uGroupAndRoles.getUserGroup();
        }
        return null;        
    }
    
    /**
     * This method looks for user groups that match by name
     * 
     * @param userGroupName the user group name to find
     * 
     * @return an IntKitUserGroup object if found, {@code null} otherwise
     * 
     * @throws SecurityException
     */
    public IntKitUserGroup getUserGroup(String userGroupName) throws SecurityException  {
        
        Map<Id, UserGroupAndRoles> userGroupMap = getUserGroupMap();
        for (UserGroupAndRoles uGroup : userGroupMap.values()) {            
            // First match by exact, case-sensitive name; map order is not defined, so duplicate
            // names give an arbitrary one. A group with a null name throws here.
            if (uGroup.getUserGroup().getName().equals(userGroupName)) {
                return uGroup.getUserGroup();
            }
        }
        return null;        
    }   
    
    /**
     * Build up the user group using a Jdom element. This also sets up the licensing
     * information that is needed by IntKit's api.
     * 
     * @param userGroupElement the element that contains user group information
     * @param licensingInfoMap the license information persisted in a map
     * 
     * @return the user group that was built up using the jdom element.
     * @throws SecurityException
     */
    private IntKitUserGroup createUserGroup(Element userGroupElement, Map<Id, List<IntKitLicensingInfo>> licensingInfoMap) throws SecurityException {
        String idValue = userGroupElement.getAttributeValue("id", userGroupElement.getNamespace());
        String name = userGroupElement.getAttributeValue("name", userGroupElement.getNamespace());   
        
        // The id is derived from the backend id and name, giving the same Id that getUserGroups
        // and createLicensingInfoMap compute for that group.
        Id id = IntKitSecurityProvider.acquireId(idProvider, idValue, name);
        IntKitUserGroup userGroup = (IntKitUserGroup) this.factory.createUserGroup(id);
        userGroup.setName(name);
        
        List<IntKitLicensingInfo> licenseInfoList = licensingInfoMap.get(id);
        // With no licenses for the group, the licensing info is left as the factory set it rather
        // than set to null.
        if (licenseInfoList != null) {
            userGroup.setLicensingInfo(licenseInfoList);
        }
        return userGroup;
    } 
    
    /**
     * Pull out the contact information from the jdom element
     * 
     * @param userGroupElement the element that contains user group information
     * @return the contact information that was built up using the jdom element.
     */
    private IntKitUserGroupContactInfo createContactInfo(Element userGroupElement) {
        IntKitUserGroupContactInfo contactInfo = new IntKitUserGroupContactInfo();
        // Every missing contact attribute becomes an empty string instead of null.
        contactInfo.setEmailAddress(userGroupElement.getAttributeValue("emailAddress", userGroupElement.getNamespace(), ""));
        contactInfo.setPrimaryContact(userGroupElement.getAttributeValue("primaryContact", userGroupElement.getNamespace(), ""));
        contactInfo.setAddress(userGroupElement.getAttributeValue("address", userGroupElement.getNamespace(), ""));
        contactInfo.setAddress2(userGroupElement.getAttributeValue("address2", userGroupElement.getNamespace(), ""));
        contactInfo.setCity(userGroupElement.getAttributeValue("city", userGroupElement.getNamespace(), ""));
        contactInfo.setState(userGroupElement.getAttributeValue("state", userGroupElement.getNamespace(), ""));
        contactInfo.setZip(userGroupElement.getAttributeValue("zip", userGroupElement.getNamespace(), ""));
        contactInfo.setPhoneNumber(userGroupElement.getAttributeValue("phoneNumber", userGroupElement.getNamespace(), ""));
        contactInfo.setPhoneExt(userGroupElement.getAttributeValue("phoneExt", userGroupElement.getNamespace(), ""));        
        return contactInfo;
    }    
            
    /**
     * Walk the xml delivered by the backend api to initialize the user group map with user groups.
     * <p>
     * User group bodies, contact information, parents, types and roles are modeled
     * along with licensing information in the user groups.
     *
     * @param userGroupElement representing the xml structure retrieved from the user backend system.
     * @param userGroupMap map to where the user group is to be built up from the element
     * @param parent the user group that is the parent to the current user group being built up
     * @param licensingInfoMap the licensing information available for the user group.
     * 
     * @throws SecurityException
     */
    private void buildUserGroup(Element userGroupElement, 
            Map<Id, UserGroupAndRoles> userGroupMap, 
            IntKitUserGroup parent, 
            Map<Id, List<IntKitLicensingInfo>> licensingInfoMap
           ) throws SecurityException {
        
        IntKitUserGroup userGroup = createUserGroup(userGroupElement, licensingInfoMap);
        userGroup.setContactInfo(createContactInfo(userGroupElement));
        userGroup.setType(userGroupElement.getAttributeValue("userGroupTypeName", userGroupElement.getNamespace(), ""));
        
        LOGGER.fine(String.format("Building user group '%s' for user group map.", userGroup));
                
        // Links are set in both directions: the child gets its parent, and the parent lists the
        // child as a member.
        userGroup.setParent(parent);
        if (parent != null) parent.addMember(userGroup);
        
        UserGroupAndRoles uGroupAndRoles = new UserGroupAndRoles(userGroup);
        // A group is registered before its children are built, so the map holds parents first. A
        // repeated id replaces the earlier entry.
        userGroupMap.put(userGroup.getId(), uGroupAndRoles);
        
        Element rolesElement = userGroupElement.getChild("roles", userGroupElement.getNamespace());
        // Every group element is read as having a "roles" child.
        for (Element roleElement : rolesElement.getChildren()) {
            uGroupAndRoles.addRole(roleElement.getAttributeValue("name", roleElement.getNamespace()));
        }

        Element childrenElement = userGroupElement.getChild("children", userGroupElement.getNamespace());
        if (childrenElement != null) {
            for (Element childUserGroupElement : childrenElement.getChildren()) {
                // Recurses for nested groups, so the depth of the tree follows the nesting in the
                // XML.
                buildUserGroup(childUserGroupElement, userGroupMap, userGroup, licensingInfoMap);
            }
        }
    }

    /**
     * Connects to the underlying provider to get the correct set of user groups
     *
     * @return a map connecting id against the user group and its roles.
     *
     * @throws SecurityException If access to the provider is unsuccessful
     */
    private synchronized Map<Id, UserGroupAndRoles> createUserGroupMap() throws SecurityException {        
 
        try {            
            Map<Id, UserGroupAndRoles> userGroupMap = new HashMap<>();

            SecurityProvider securityProvider = new SecurityProvider();
            Element userGroupMapElement = securityProvider.getUserGroups().getRootElement();
            for (Element userGroupElement : userGroupMapElement.getChildren()) {
                // The licensing map is taken from its own cache on each call, so a build normally
                // needs at most one licensing fetch.
                buildUserGroup(userGroupElement, userGroupMap, null, getLicensingInfoMap());
            }
            return userGroupMap;
        }
        catch (ServiceException serviceException) {
            throw new SecurityException(serviceException);
        }
    }
    
    /**
     * Retrieve a map of licensing information. This map is somewhat expensive to build, the method below attempts to reduce the need
     * to make network calls by caching the information in a map. The map can be subject to more frequent refreshes than the user group
     * map.
     * 
     * @return a licensing information map
     * @throws SecurityException
     */
    private Map<Id, List<IntKitLicensingInfo>> getLicensingInfoMap() throws SecurityException {
        
        // Return the cached licensing information, building it when absent or expired.
        Map<Id, List<IntKitLicensingInfo>> licensingInfoMap = LICENSE_INFO_REPO.lookup(CACHE_KEY);
        if(licensingInfoMap == null) {
            LOGGER.info(String.format("Retrieving/refreshing licensing information."));
            licensingInfoMap = createLicensingInfoMap();
            LICENSE_INFO_REPO.update(CACHE_KEY, licensingInfoMap);
        }
        return licensingInfoMap;        
    }    
    
    /**
     * Retrieves a map of licensing information that describes the licenses used by user groups
     * 
     * @return a licensing information map
     * 
     * @throws SecurityException
     */
    private synchronized Map<Id, List<IntKitLicensingInfo>> createLicensingInfoMap() throws SecurityException {        
        
        APDataCollection licensingInfoXML;
        try {            
            SecurityProvider securityProvider = new SecurityProvider();
            licensingInfoXML = securityProvider.getLicensingInfo();
        }
        catch (ServiceException serviceException) {
            throw new SecurityException(serviceException);
        }
            
        // Licenses are grouped by the user group Id they belong to; one group can have many
        // licenses.
        Map<Id, List<IntKitLicensingInfo>> licensingInfoMap = new HashMap<Id, List<IntKitLicensingInfo>>(); 
        for (int [] index : licensingInfoXML.createIndexTraversalBasis("license")) {
            String idValue = licensingInfoXML.getFieldValue("license.@id", index, null);
            String name =  licensingInfoXML.getFieldValue("license.@name", index, null);
            
            // Uses the user group id space, so the key equals the Id of the matching user group.
            Id id = IntKitSecurityProvider.acquireId(idProvider, idValue, name);
        
            String lob = licensingInfoXML.getFieldValue("license.@lob", index, null);            
            String state = licensingInfoXML.getFieldValue("license.@state", index, null);            
            String expirationDateValue = licensingInfoXML.getFieldValue("license.@expirationDate", index, null);
            
            APDate expirationDate = null;
            if (!StringUtilities.isEmpty(expirationDateValue)) {
                // only the date part before the first blank is used
                String[] dateTime = expirationDateValue.split(" ");
                String mmddyyyyWithDashes = dateTime[0].replaceAll("/", "-");
                try {
                    expirationDate = new APDate(mmddyyyyWithDashes, 2);
                }
                catch (ParseException e) {
                    ExceptionLogger.log(e, getClass(), "createLicensingInfoMap");
                    LOGGER.severe(String.format("Unable to parse expiration date attribute '%s' on <license> element index : %s", mmddyyyyWithDashes, ArrayHelper.prettyPrint(index)));
                }
            }
            
            IntKitLicensingInfo licensingInfo = new IntKitLicensingInfo(expirationDate, state, lob);
            List<IntKitLicensingInfo> list = licensingInfoMap.get(id);
            if (list == null) {
                list = new ArrayList<IntKitLicensingInfo>();
                licensingInfoMap.put(id, list);
            }
            
            LOGGER.fine(String.format("Adding licensing information '%s' to local cache.", licensingInfo));
            list.add(licensingInfo);
        }
            
        return licensingInfoMap;
    }
    
    public IdProvider getIdProvider() { return this.idProvider; }  
}
