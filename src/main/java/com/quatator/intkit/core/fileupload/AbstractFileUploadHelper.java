package com.quatator.intkit.core.fileupload;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Base class for file upload request handlers. 
 *
 */
public abstract class AbstractFileUploadHelper  {

    private static final String FILE_UPLOAD_HELPER_CLASSNAME_PROP = "file_upload_helper_classname";
    /**
     * Loaded once when the class is initialised and shared by every helper subclass.
     */
    protected static final AppProperties PROPS = AppProperties.getAppProperties();

    /**
     * The property specifying the from address
     */
    public static final String WS_FROM_ADDRESS = "ws.from.address";

    /**
     * The property specifying the reply to address
     */
    public static final String WS_REPLYTO_ADDRESS = "ws.replyto.address";

    /**
     * The property specifying the ws action
     */
    public static final String WS_ACTION = "ws.action";

    /**
     * The property specifying the ws to address
     */
    public static final String WS_TO = "ws.to";

    /**
     * The property specifying the ws client application organization
     */
    public static final String WS_CLIENTAPP_ORG = "ws.clientapp.org";

    /**
     * The property specifying the webservice client application name
     */
    public static final String WS_CLIENTAPP_NAME = "ws.clientapp.name";

    /**
     * The property specifying the webservice client application build version
     */
    public static final String WS_CLIENTAPP_VERSION = "ws.clientapp.version";

    /**
     * The property specifying if using a proxy web service
     */
    public static final String WS_PROXY_ENABLED = "ws.proxy.enabled";

    /**
     * The property specifying the proxy host
     */
    public static final String WS_PROXY_HOST = "ws.proxy.host";

    /**
     * The property specifying the proxy port
     */
    public static final String WS_PROXY_PORT = "ws.proxy.port";

    public static final String GUID = "GUID";

    public static final String AUTHENTICATION_TOKEN = "authentication_token";

    public static final String MAX_FILE_SIZE = "max_file_size";

    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected String requestId;

    /**
     * Creates the helper through GenericFactory. The argument is the name of a property whose
     * value names the class to build, and "com.quatator.intkit.core.fileupload.FileUploadHelper"
     * is the fallback class name. The result is cast, so a configured class that does not extend
     * this type fails with a ClassCastException.
     */
    private static AbstractFileUploadHelper createHelper(String propertyClassName) throws APException

    {
        return (AbstractFileUploadHelper) GenericFactory.create(propertyClassName,
                "com.quatator.intkit.core.fileupload.FileUploadHelper");
    }

    /**
     * Returns a new helper on each call, built from the class named by the
     * file_upload_helper_classname property. Instances are not shared, so per-request state can
     * safely go in request, response and requestId.
     */
    public static AbstractFileUploadHelper get() throws APException
    {
        return createHelper(FILE_UPLOAD_HELPER_CLASSNAME_PROP);
    }

    /**
     * Handles a post that has no requestType parameter. The returned string is written to the
     * response as is; returning null makes the servlet answer 500 with a generic JSON message.
     */
    public abstract String processRequest(HttpServletRequest request, HttpServletResponse response) throws APException;

    public abstract String getStagedCount(HttpServletRequest request, HttpServletResponse response) throws APException;

    public abstract String getStagedList(HttpServletRequest request, HttpServletResponse response) throws APException;

    public abstract String deleteStagedItem(HttpServletRequest request, HttpServletResponse response) throws APException;

    public abstract String getFormsProcessed(HttpServletRequest request, HttpServletResponse response)
            throws APException;

    public abstract String createWorkItems(HttpServletRequest request, HttpServletResponse response)
            throws APException;

    public abstract String createWorkItemsAndAccount(HttpServletRequest request, HttpServletResponse response)
            throws APException;

}
