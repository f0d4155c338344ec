// Stand-in for the host platform's com.quatator.service.v100.fileattachment.AttachmentProvider: files a submission's attachments in the policy system.
package com.quatator.service.v100.fileattachment;

import com.quatator.fileattachment.IAttachment;
import com.quatator.service.EntityIdType;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.job.PolicySystem;

import java.util.List;

/**
 * Sends attachments to the policy system stand-in, filed under a submission number.
 */
public class AttachmentProvider {

    public void saveAttachments(String entityId, EntityIdType idType, List<IAttachment> attachments) throws ServiceException {
        PolicySystem.saveAttachments(entityId, attachments);
    }
}
