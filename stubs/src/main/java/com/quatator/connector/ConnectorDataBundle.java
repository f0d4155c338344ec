// Stand-in for the host platform's com.quatator.connector.ConnectorDataBundle: what a connector gets (the work item's data,
// the data manager, the page, the command).
package com.quatator.connector;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.webshared.ControlData;

/** The connector's input. */
public class ConnectorDataBundle {

    private final DataManager dataManager;
    private final Page page;
    private final APCommand apCommand;

    public ConnectorDataBundle(DataManager dataManager, Page page, APCommand apCommand) {
        this.dataManager = dataManager;
        this.page = page;
        this.apCommand = apCommand;
    }

    /** The work item's data (the data manager's collection). */
    public APDataCollection getDataCollection() {
        try {
            return dataManager.getAPDataCollection();
        } catch (APException e) {
            throw new IllegalStateException(e);
        }
    }

    public ControlData getControlData() {
        return dataManager.getControlData();
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public Page getPage() {
        return page;
    }

    public APCommand getAPCommand() {
        return apCommand;
    }

    /** The platform shows a connector's attachments on the page; nothing reads them back here. */
    public void addAttachment(SecureFileAttachmentInfo attachment) {
    }
}
