// Stand-in for the host platform's com.quatator.xpath.XPathException: the checked failure of an XPath evaluation (an APException: callers that declare only APException let it through).
package com.quatator.xpath;

/**
 * Raised when an XPath expression cannot be compiled or evaluated.
 */
public class XPathException extends com.quatator.shared.APException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the failure text
     * @param cause the underlying failure
     */
    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
