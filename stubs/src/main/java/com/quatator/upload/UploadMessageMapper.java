// Stand-in for the host platform's com.quatator.upload.UploadMessageMapper: turns validation findings into connector message text.
package com.quatator.upload;

import com.quatator.connector.impl.ConnectorManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;

import java.util.Locale;

/**
 * Writes a validation finding as the text a connector reports: {@code <page>/<field>: <message>} when the
 * finding names a field, else the message alone.
 */
public final class UploadMessageMapper {

    private UploadMessageMapper() {
    }

    /**
     * @param locale the reader's locale (the stand-in writes the finding's own text)
     * @param connectorManager the connector reporting the messages
     */
    public static UploadMessageMapper create(Locale locale, ConnectorManager connectorManager) {
        return new UploadMessageMapper();
    }

    public String getNormalizeMessage(ValidationResult result, TransactionValidationReport report) {
        CompoundKey key = result.getEntityId() == null ? null : result.getEntityId().getEntityKey();
        if (key == null || key.getPartCount() < 4) {
            return result.getValidationMessageText();
        }
        return key.getPageId() + "/" + key.getFieldElementId() + ": " + result.getValidationMessageText();
    }
}
