package com.quatator.intkit.core.product;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.customlists.OptionListCache;
import com.quatator.customlists.OptionListCacheManager;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.factory.GenericFactory;
import com.quatator.html.elements.SelectListElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.intkit.core.preconditions.PreConditionsVariableSubstitutor;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.w3c.dom.Document;

/**
 * Base list generation class that handles common configuration and caching needs for integration service based list
 * generation.
 *
 */
public abstract class BaseListBuilder implements ICustomListBuilder {

    protected static final Logger LOGGER = LoggingManager.getLogger(BaseListBuilder.class.getPackage().getName());

    protected static final String STATE_PARAM = "state";
    protected static final String EFFECTIVE_DATE_PARAM = "effectiveDate";
    protected static final String COVERAGE_CODE_PARAM = "covCode";
    protected static final String COVERAGE_TERM_PARAM = "covTerm";
    protected static final String COVERAGE_TERMS_PARAM = "covTerms";

    /**
     * A class for containing information relevant to all list generators.
     *
     */
    protected static final class Context {

        private final DataManager dataManager;
        private final OptionList.Key optionListKey;
        private final Map<String, Object> parameters = new LinkedHashMap<>();
        private final OptionListCache.Key cacheKey = new OptionListCache.Key();
        private Response dataResponse;
        private OptionList generatedList;
        private final Map<String, String> configuration = new LinkedHashMap<>();

        private Context(DataManager dataManager, OptionList.Key optionListKey) {
            this.dataManager = dataManager;
            this.optionListKey = optionListKey;
            // Get the configuration data from the key's target specification.
            String target = optionListKey.getTarget();
            // Tokens without '=' are ignored. Only the first '=' separates the name, so "a=b=c"
            // maps a to "b=c". A repeated name keeps its last value but stays in its first
            // position.
            String[] tokens = target.split(",");
            for (String token : tokens) {
                int equalsPos = token.indexOf('=');
                if (equalsPos > -1) {
                    String name = token.substring(0, equalsPos);
                    String value = token.substring(equalsPos + 1);
                    configuration.put(name, value);
                }
            }
        }

        public OptionListCache.Key getCacheKey() {
            return cacheKey;
        }

        public Response getDataResponse() {
            return dataResponse;
        }

        public void setDataResponse(Response dataResponse) {
            this.dataResponse = dataResponse;
        }

        public OptionList getGeneratedList() {
            return generatedList;
        }

        public void setGeneratedList(OptionList generatedList) {
            this.generatedList = generatedList;
        }

        public DataManager getDataManager() {
            return dataManager;
        }

        public OptionList.Key getOptionListKey() {
            return optionListKey;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }

        public Object getParameterValue(String name) {
            return parameters.get(name);
        }

        public String getStringParameterValue(String name) {
            Object value = parameters.get(name);
            if (value != null) {
                return value.toString();
            }
            return null;
        }

        public int getParameterCount() {
            return parameters.size();
        }

        /**
         * Parts go into the cache key in call order, so the same parameters set in a different
         * order produce a different key. A null value with addToCacheKey true throws a
         * NullPointerException.
         */
        public void setParameter(String name, Object value, boolean addToCacheKey) {
            parameters.put(name, value);
            if (addToCacheKey) {
                cacheKey.addPart(value.toString());
            }
        }

        public Map<String, String> getConfiguration() {
            return configuration;
        }

        public String getConfigurationValue(String name) {
            return configuration.get(name);
        }
    }

    @Override
    public final OptionList generate(DataManager dataManager, OptionList.Key key, OptionList existingListToUpdate) {
        OptionList returnList = (existingListToUpdate != null ? existingListToUpdate : new OptionList());
        Context context = new Context(dataManager, key);

        if (setParameters(context)) {
            OptionList cachedList = null;
            OptionListCache optionListCache = null;
            OptionListCache.Key cacheKey = context.getCacheKey();

            // isCacheable is asked again after generation. If the answer is false here and true
            // there, the cache is fetched then for the put.
            if (isCacheable(context)) {
                optionListCache = OptionListCacheManager.getInstance().getOptionListCache(getCacheName(context));
                cachedList = optionListCache.get(cacheKey);
                // On a cache hit, postGenerate sees the shared cached list as the generated list,
                // so it must not change that list in place.
                context.setGeneratedList(cachedList);
            }

            if (cachedList == null) {
                try {
                    context.setDataResponse(callBackendProvider(context));
                    cachedList = generateList(context);

                    // A null result from generateList is neither cached nor added to the result.
                    if (cachedList != null) {
                        context.setGeneratedList(cachedList);
                        LOGGER.info("Retrieved " + cachedList.size()
                                + " entries from integration service response for input parameters: "
                                + context.getParameters().toString());
                        if (isCacheable(context)) {
                            if (optionListCache == null) {
                                optionListCache = OptionListCacheManager.getInstance().getOptionListCache(getCacheName(context));
                            }
                            optionListCache.put(cacheKey, cachedList);
                        }
                    }
                } catch (ServiceException serviceException) {
                    // Checked failures from the backend are rethrown unchecked, because generate
                    // is not allowed to declare them.
                    throw new WebServiceException(serviceException.getMessage(), serviceException);
                } catch (ParseException parseException) {
                    throw new WebServiceException(parseException.getMessage(), parseException);
                } catch (com.quatator.security.exception.SecurityException securityException) {
                    throw new WebServiceException(securityException.getMessage(), securityException);
                }
            } else {
                LOGGER.info("Retrieved " + cachedList.size() + " entries from cache for input parameters: "
                        + context.getParameters().toString());
            }

            if (cachedList != null) {
                returnList.addAll(postGenerate(context));
            }
        }

        return returnList;
    }

    /**
     * Returns the value of the first selected entry, or null when none is selected or the list is
     * null.
     */
    public String getDefaultValue(DataManager dataManager, OptionList.Key key, OptionList displayList) {
        if (null != displayList) {
            ListIterator<OptionEntry> it = displayList.listIterator();
            while (it.hasNext()) {
                OptionEntry entry = it.next();
                if (entry.isSelected()) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Determines whether the integration service response is cacheable, defaults to true.
     *
     * @param context
     *            The generation context containing relevant data such as parameter values and resulting web service
     *            response.
     * @return True if the web service result should be cached, false otherwise.
     */
    protected boolean isCacheable(Context context) {
        return true;
    }

    /**
     * Retrieves the name to use when caching the integration service data. By default the fully qualified name of the
     * builder class is used.
     * 
     * @param context
     *            The current generation context.
     * @return The name of the cache to use for caching the integration service data.
     */
    protected String getCacheName(Context context) {
        return getClass().getName();
    }

    /**
     * Sets parameters for the integration service call. It automatically adds each configuration name, value pair to
     * the parameter set and also adds each value to the caching key. This
     * method should be overridden by sub classes that have specific data requirements. In such cases it should call
     * super.setParameters(context) and handle the return value.
     *
     * @param context
     *            The current generation context, which helps manage state relevant to the list generation being
     *            performed.
     * @return <b>True</b> if all required configuration elements contain valid data to make a call to the integration
     * service
     * and <b>False</b> otherwise.
     */
    @SuppressWarnings("deprecation")
    protected boolean setParameters(Context context) {
        PreConditionsVariableSubstitutor substitutor = new PreConditionsVariableSubstitutor(context.getDataManager()
                .getPreConditions());
        boolean emptyValueFound = false;
        for (Map.Entry<String, String> entry : context.getConfiguration().entrySet()) {
            String configName = entry.getKey();
            String configValue = entry.getValue();
            String normalizedValue = substitutor.normalizeAsXPathOrConstant(configValue);
            if (StringUtilities.isEmpty(normalizedValue)) {
                emptyValueFound = true;
            }
            context.setParameter(configName, normalizedValue, true);
        }
        return (!emptyValueFound);
    }

    /**
     * Calls the integration service to perform the list generation. This method is responsible for initiating the call
     * and receiving the response.
     *
     * @param context
     *            The current generation context.
     * @return The integration service response. The context will contain this response for future use.
     */
    protected abstract Response callBackendProvider(Context context) throws ServiceException, ParseException,
            com.quatator.security.exception.SecurityException;

    /**
     * Builds a single OptionEntry based on the supplied element.
     *
     * @param context
     *            The current generation context.
     * @param option
     *            The XML element used to build the OptionEntry.
     * @return A fully wired OptionEntry.
     */
    protected OptionEntry buildEntry(Context context, Element option) {
        boolean optionSelected = "true".equalsIgnoreCase(option.getAttributeValue("selected"));
        return new OptionEntry(option.getAttributeValue("value"), option.getTextTrim(), optionSelected);
    }

    /**
     * Generates the OptionList using the data returned from the integration service. This implementation assumes the
     * integration provider returns a document with a root name of &lt;options&gt; and any number of &lt;option&gt;
     * elements, each containing a value for the OptionEntry contained as an attribute named "value" and the displayed
     * text of the option as a text node.
     *
     * @param context
     *            The current generation context, containing the WebService response.
     * @return The generated list that has been populated based on the WebService response.
     */
    protected OptionList generateList(Context context) {
        Response standardResponse = context.getDataResponse();
        // Assumes the response holds a DOM Document. Any other type fails here with a
        // ClassCastException.
        Document response = (Document) standardResponse.getResponse();

        org.jdom2.Document responseDoc = XMLConverter.asJDOMDocument(response);
        Namespace ns = responseDoc.getRootElement().getNamespace();
        Element sourceRoot = responseDoc.getRootElement();

        // Only direct children named "option" in the root's namespace are used; other elements are
        // ignored.
        List<Element> options = sourceRoot.getChildren("option", ns);

        OptionList theList = new OptionList();
        // Set before the loop so that buildEntry overrides can see the list as it is being built.
        context.setGeneratedList(theList);

        LOGGER.info("Integration service returned " + options.size() + " entries");

        LOGGER.info("Begin processing integration service response");

        for (Element option : options) {
            theList.add(buildEntry(context, option));
        }

        return theList;
    }

    /**
     * Allows post processing of the list after the backend service has been called. In the default case this method
     * does nothing.
     *
     * @param context
     *            The current context containing generated data.
     * @return The list to return to the QuataTor runtime engine.
     */
    protected OptionList postGenerate(Context context) {
        return context.getGeneratedList();
    }

    /**
     * Builds a Calendar containing the effective date on the policy. If there is no effective date data
     * configured, defaults to today's date.
     *
     * @param context
     *            The current context.
     * @return The Calendar representing the effective date on the policy.
     * @throws ParseException
     */
    protected Calendar makeEffectiveDate(Context context) throws ParseException {
        APDate effDate = new APDate();

        String effectiveDateValue = context.getStringParameterValue(EFFECTIVE_DATE_PARAM);
        if (!StringUtilities.isEmpty(effectiveDateValue)) {
            effDate.set(effectiveDateValue);

        }
        return effDate.get();
    }

    /**
     * Looks up the property "<builder class name>.list_normalizer". The null default means no
     * fallback class is given, and a failure to create it becomes an IllegalStateException.
     */
    protected final IListNormalizer getListNormalizer() {
        StringBuilder property = new StringBuilder(this.getClass().getName());
        property.append(".list_normalizer");
        try {
            return (IListNormalizer) GenericFactory.create(property.toString(), (String) null);
        } catch (APException apException) {
            throw new IllegalStateException("Unable to create the list normalizer registered for property named: "
                    + property.toString(), apException);
        }
    }

    /**
     * Retrieve an option list -- this will cause the list framework to search down the entire chain of lists, causing
     * the correct list to be retrieved (in other words, the most specific version).
     *
     * Please note this routine modifies the current index (the index in the preconditions context). However, the data
     * is promptly put back at the end of the routine.
     *
     * @param key
     *            The list key.
     * @return The retrieved list.
     */
    public static OptionList getOptionList(OptionList.Key key) {
        PreConditions pc = PreConditionsStore.getPreConditions();

        // Create a control data from the preconditions
        ControlData controlData = new ControlData();
        controlData.put("DEFAULT_DATA_COLLECTION", pc.getDataCollection().getName());
        controlData.put("WORKITEMID", pc.getWorkItemId());
        // 1 is passed to the data manager exactly as used here; its meaning is not shown in this
        // code.
        controlData.put("DATABASE_CONNECTION_TYPE", 1);

        // Get the old index manager and clone it, so we can later restore
        // the preconditions with the original unmodified object
        IndexManager indexManager = pc.getIndexManager();
        IndexManager restoreIndexManager = null;
        if (indexManager != null) {
            restoreIndexManager = (IndexManager) indexManager.clone();
        }

        // If we find the index, make sure to restore it...
        try {
            // Create a Null Data Manager, then stick that into our control data instance.
            DataManager dataManager = new DataManager(null, controlData, null, null);
            controlData.put("DATAMANAGER", dataManager);

            // Create a select list element...
            SelectListElement sle = new SelectListElement();

            // The select list element requires the control data...
            sle.setControlData(controlData);

            // Just retrieve the option list, which we were passed! (Avoid
            // infinite recursion by not re-retrieving the option list key.
            return OptionsMap.getOptionsList(key, sle);
        } finally {
            // Restore the index manager...
            if (restoreIndexManager != null) {
                indexManager.reset(restoreIndexManager);
            }
        }
    }

    /**
     * This is a rather ugly utility for programmatically retrieving display values for list codes -- however, sometimes
     * it's a helpful utility for list building. Depending on the way we access the list, we get vastly different types
     * of performance characteristics (for example, a hierarchy list lookup versus a specifically named list).
     *
     * @param key
     *            The list key for which you're looking.
     * @param codeValue
     *            The code for which you're trying to retrieve the display value.
     * @param defaultReturnValue
     *            If we cannot find the display value, return this.
     * @return The display value for the code, or the defaultReturnValue if the lookup failed.
     */
    public static String getLookupValue(OptionList.Key key, String codeValue, String defaultReturnValue) {
        OptionList optionList = getOptionList(key);
        // A null codeValue or a missing code gives defaultReturnValue. The full list is retrieved
        // on every call.
        OptionEntry entry = optionList.findFirstPrecise(codeValue);
        if (entry != null) {
            return entry.getDisplayText();
        }
        return defaultReturnValue;
    }
}
