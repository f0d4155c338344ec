// Stand-in for the host platform's com.quatator.connector.ConnectorDataBundle: what a connector gets (the work item's data,
// the data manager, the page, the command) and the attachments it hands back.
package com.quatator.connector;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.webshared.ControlData;

import java.util.ArrayList;
import java.util.List;

/** The connector's input. */
public class ConnectorDataBundle {

    private final DataManager dataManager;
    private final Page page;
    private final APCommand apCommand;
    private final List<SecureFileAttachmentInfo> attachments = new ArrayList<>();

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

    public void addAttachment(SecureFileAttachmentInfo attachment) {
        attachments.add(attachment);
    }

    public List<SecureFileAttachmentInfo> getAttachments() {
        return attachments;
    }
}
