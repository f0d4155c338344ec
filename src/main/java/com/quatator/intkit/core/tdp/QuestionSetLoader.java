package com.quatator.intkit.core.tdp;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditions;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.text.EqualityChecker;
import com.quatator.service.text.HashCodeCalculator;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.service.v100.product.QuestionSetProvider;
import com.quatator.service.v100.product.QuestionSetType;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;
import com.quatator.utils.text.StringUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

import org.jdom2.Element;
import org.w3c.dom.Document;

/**
 * A loader that retrieves question sets from turnstile.
 */
public final class QuestionSetLoader {
  
  /**
   * The logger is named after the package, not the class, so it follows the package's logging
   * settings.
   */
  private static final Logger LOGGER = LoggingManager.getLogger(QuestionSetLoader.class.getPackage().getName());
  
  /**
   * Singleton.  
   * By using a singleton the question set results are cached according to this object's
   * configured cache settings.
   */
  private static final QuestionSetLoader SINGLETON = new QuestionSetLoader();
  
  // The default cache age in minutes used when an application property is not configured with 
  // the fully qualified class name and '.cache_age_in_minutes'.
  private static final int DEFAULT_CACHE_AGE_IN_MINUTES = 30;
  
  // The default cache size in entries used when an application property is not configured with 
  // the fully qualified class name and '.cache_max_size'.
  private static final int DEFAULT_CACHE_MAX_SIZE = 30;
  
  /**
   * Cache key.
   */
  private static final class CacheKey {
    
    private final LOBCode lobCode;
    private final QuestionSetType questionSetType; 
    private final String state; 
    private final String effectiveDate;
    
    /**
     * Any field may be null: state and date are null when the data collection lacks them, and
     * equals and hashCode take all four fields, nulls included, so keys with the same nulls match.
     */
    private CacheKey(LOBCode lobCode, QuestionSetType questionSetType, String state, String effectiveDate) {
      this.lobCode = lobCode;
      this.questionSetType = questionSetType; 
      this.state = state;
      this.effectiveDate = effectiveDate;
    }

    /**
     * The equals override here allows us to compare CacheKey objects and fulfills a Java requirement when
     * using Objects as HashMap keys.   
     * 
     * @param other the other object to compare with. 
     * @return true if the objects are equal. 
     */
    @Override
    public boolean equals(Object other) {
      if (other instanceof CacheKey) {
        CacheKey otherKey = (CacheKey) other;
        return EqualityChecker.areEqual(lobCode, otherKey.lobCode, 
            questionSetType, otherKey.questionSetType, 
            state, otherKey.state, 
            effectiveDate, otherKey.effectiveDate);
      }
      return false;
    }
    
    /**
     * The hashCode override here overrides least common denominator hashCode providing a 'better' algorithm
     * designed to make best use of hashed based collections like HashMap. 
     *
     * @return a good hash for this key.
     */
    @Override
    public int hashCode() {
      return HashCodeCalculator.calculate(lobCode, questionSetType, state, effectiveDate);
    }
    
    /**
     * Provides a String reprensentation of the key for logging purposes.
     * @return the String representation of the key.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      
      builder.append(CacheKey.class.getSimpleName());
      builder.append(" [");
      builder.append("lobCode=");
      builder.append(lobCode);
      builder.append(", questionSetType=");
      builder.append(questionSetType);
      builder.append(", state=");
      builder.append(state);
      builder.append(", effectiveDate=");
      builder.append(effectiveDate);
      builder.append("]"); 
      
      return builder.toString();
    }
  }
  
  /**
   * MRU Cache:
   * Entries are kept for a period of time and up to a maximum number of entries, both controlled
   * using application properties. 
   * 
   * The cache key indicates all the attributes that uniquely identify the question set.  
   *   
   * The key's are comprised of the following:
   * <ol>
   *   <li>LOBCode</li>
   *   <li>QuestionSetType</li>
   *   <li>State</li>
   *   <li>effective date</li>
   * </ol>  
   * 
   * The list of elements is returned as the cache element.
   * 
   */
  private final ObjectCache<CacheKey, List<Element>> mruCache = 
                                                        initializeCache();
  
  /**
   * Creates the cache using the configured application properties.  
   * @return an object cache.
   */
  private static ObjectCache<CacheKey, List<Element>> initializeCache() {
    // extract the class name once.
    String className = QuestionSetLoader.class.getName();
    
    // normalize the application property details.
    int whenStale = AppProperties.getAppProperties().getIntProperty(className +".cache_age_in_minutes", DEFAULT_CACHE_AGE_IN_MINUTES);
    // Both settings are read once, when the singleton is built; later property changes do not
    // reach the cache until the class is loaded again.
    int maxSize = AppProperties.getAppProperties().getIntProperty(className +".cache_max_size", DEFAULT_CACHE_MAX_SIZE);
    return new ObjectCache<>(new TimeBasedCacheRefresher(whenStale), maxSize);
  }
  
  /**
   * Instance provider.
   * @return the singleton
   */
  public static QuestionSetLoader getInstance() {
    return SINGLETON;
  }
  
  private QuestionSetLoader() {
    // prevent non-singleton instantiation.
  }
  
  /**
   * Build the policy type from the problem data collection object.
   * @param preconditions the entire problem object.
   * @return the type of policy attempting to be constructed. 
   */
  private PolicyType getPolicyType(PreConditions preconditions) {
    return new PolicyType(preconditions.getDataCollection());
  }
  
  /**
   * The state is pulled from well known field locations in the data collection dependent upon the policy object type.
   * 
   * @param preconditions to obtain the data collection. 
   * @param policyType the type of policy we're instantiating.
   * @param questionSetType the question page type we're instantiating.
   * @return the state/province code for the current policy object hierarchy, or null when there is no policy type.
   */
  private String getJurisdiction(PreConditions preconditions, 
      PolicyType policyType, QuestionSetType questionSetType) {
    
    // A policy type of 0 means none was found, so no state applies and the cache key carries a
    // null state.
    if (policyType.getPolicyType() == 0) {
      return null;
    }

    if (questionSetType.equals(QuestionSetType.Location)) {
      // Location question sets use the location's own state, not the policy's controlling state,
      // so one policy can cache several location sets.
      return (String) preconditions.getFieldValue("Location.Addr.StateProvCd", null);
    }

    return (String) preconditions.getFieldValue(
        policyType.getPolicyAggregateElementPath() + ".ControllingStateProvCd", null);
    
  }
  
  /**
   * The effective date is pulled from the contract term of the policy object in the data collection,
   * or today's date when there is no policy type.
   * 
   * @param preconditions to obtain the data collection. 
   * @param policyType the type of policy we're instantiating.
   * @return the effective date of the policy.
   */
  private String getEffectiveDate(PreConditions preconditions, 
      PolicyType policyType) {
    
    // Without a policy type, today's date is used, so entries for such keys change each day and
    // older ones go stale.
    if (policyType.getPolicyType() == 0) {
      return new APDate().getStringDate(); 
    }

    return (String) preconditions.getFieldValue(
        policyType.getPolicyAggregateElementPath() + ".ContractTerm.EffectiveDt", null);
  }
  
  private ProductCode getProductCode(LOBCode lobCode) {
    // Throws IllegalArgumentException when the LOB code is not a ProductCode constant name; this
    // happens only on a cache miss, since the cache is checked first.
    return ProductCode.valueOf(lobCode.getCode());
  }

  /**
   * Lookup a question set from a cache or the turnstile indexed by LOB, questionSetType, state(province) and effective date. 
   * 
   * @param lobCode the line of business
   * @param questionSetType the question set type
   * @param preconditions the preconditions providing the data collection and security profile
   * @return a copy of the question field sets
   */
  public List<Element> getQuestionSet(LOBCode lobCode, 
      QuestionSetType questionSetType, PreConditions preconditions) {
    
    PolicyType policyType = this.getPolicyType(preconditions);
    String stateProvCd = this.getJurisdiction(preconditions, policyType, questionSetType);
    String effectiveDate = this.getEffectiveDate(preconditions, policyType);
    
    // The key holds the raw date string and may hold null parts, so two date spellings for the
    // same day cache separately.
    CacheKey key = new CacheKey(lobCode, questionSetType, stateProvCd, effectiveDate);
    
    // lookup cached questions.
    List<Element> cachedList = mruCache.lookup(key);

    // detect if we have not retrieved questions from the service.
    if (cachedList == null) {
      
      // Two threads missing on the same key at the same time both call the service; whichever
      // updates last leaves its list in the cache.
      try {
        LOGGER.info("Initiating integration question set service for input key: " + key.toString());
        
        ProductCode productCode = getProductCode(lobCode);
        User user = UserFactory.create(preconditions.getSecurityProfile());
        QuestionSetProvider provider = new QuestionSetProvider(user);

        APDate effectiveDt = new APDate();
        // An empty or null effective date leaves effectiveDt at the current date, though the key
        // still holds the empty value.
        if (!StringUtilities.isEmpty(effectiveDate)) {
          effectiveDt.set(effectiveDate);
        }

        // use the turnstile question set service provider to obtain the turnstile specific question set(s)
        Response standardResponse =
            provider.getQuestionSet(productCode, questionSetType, stateProvCd, effectiveDt.get());

        // response contains an org.w3c.dom.Document.
        Document response = (Document) standardResponse.getResponse();
        
        // remove any namespace noise
        response = XSLTProcessor.removeNameSpace(response);
        
        // convert to jdom document format.
        org.jdom2.Document questionList = XMLConverter.asJDOMDocument(response);
  
        // extract the list of field sets.
        List<Element> fieldsets = questionList.getRootElement().getChildren("pageElement");
        
        // keep only the field sets that contain field elements, detaching them from the document.
        Iterator<Element> fieldsetIterator = fieldsets.iterator();
        cachedList = new ArrayList<>();
        while ( fieldsetIterator.hasNext()) {
          Element fieldset = fieldsetIterator.next();
          List<Element> fields = fieldset.getChildren("fieldElement");
          // pageElements without fieldElement children are skipped and stay in the document, so a
          // response with none caches an empty list.
          if ( fields.size() < 1 ) {
            continue;
          }
          // Removing through the iterator detaches the element from its document so it can later
          // be added to a page's XML.
          fieldsetIterator.remove();
          cachedList.add(fieldset);
        }

        // add the questions to the cache for lookup
        mruCache.update(key, cachedList);

        LOGGER.info("Retrieved " + cachedList.size() + " question field sets from integration service response for input key: " + key.toString());
       
      } catch (ServiceException serviceException) {
        // The service, parse and security failures are all rethrown as the unchecked
        // WebServiceException; nothing is cached on failure, so the next call retries.
        throw new WebServiceException(serviceException.getMessage(), serviceException);
      } catch (ParseException parseException) {
        throw new WebServiceException(parseException.getMessage(), parseException);
      } catch (com.quatator.security.exception.SecurityException securityException) {
        throw new WebServiceException(securityException.getMessage(), securityException);
      }
    } else {
      LOGGER.info("Retrieved " + cachedList.size() + " question field sets from cache for input key: " + key.toString());
    }
    // Callers always get deep clones, so a page that adds or edits them never changes the cached
    // elements.
    return cloneFieldsets(cachedList);
  }

  /**
   * Since all retrieved fieldsets hold a handle to the same collection, clone the collection before returning the result.
   * 
   * @param fieldsets
   * @return a clone of the passed in collection.
   */
  private List<Element> cloneFieldsets(List<Element> fieldsets) {
    List<Element> list = new ArrayList<>(fieldsets.size());
    for (Element fieldset : fieldsets) {
      list.add(fieldset.clone());
    }
    return list;
  }

}
