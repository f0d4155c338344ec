// Stand-in for the host platform's com.quatator.fileattachment.IAttachment: a file sent with a work item.
package com.quatator.fileattachment;

import java.io.InputStream;
import java.util.Calendar;

/**
 * A named file with its content stream and its descriptive fields.
 */
public interface IAttachment {

    InputStream getInputStream();

    String getName();

    String getDocumentType();

    String getContentType();

    String getAuthor();

    Calendar getDateModified();

    int getSize();
}
