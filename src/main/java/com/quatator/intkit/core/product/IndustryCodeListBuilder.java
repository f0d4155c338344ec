/*
 * Builds a list of industry codes for one domain. The base setParameters copies the "domain" entry
 * from the key's target into the context. callBackendProvider turns that value into an
 * IndustryCodeType and calls IndustryCodeProvider. Each returned option is shown as its code
 * followed by its description.
 */
package com.quatator.intkit.core.product;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.product.IndustryCodeProvider;
import com.quatator.service.v100.product.IndustryCodeType;

import java.text.ParseException;

import org.jdom2.Element;

/**
 * Retrieves industry codes from the industry code provider service.
 *
 */
public class IndustryCodeListBuilder extends BaseListBuilder {

    /**
     * Read from the key's target configuration, e.g. a target of "domain=X" gives the value "X".
     */
    private static final String DOMAIN_PARAM = "domain";

    @Override
    protected Response callBackendProvider(Context context) throws ServiceException, ParseException,
            com.quatator.security.exception.SecurityException {
        IndustryCodeProvider provider = new IndustryCodeProvider();
        String domain = context.getStringParameterValue(DOMAIN_PARAM);
        // A domain missing from the target gives null, and a name that matches no constant makes
        // valueOf throw IllegalArgumentException; generate does not wrap either of these.
        return provider.getIndustyCode(IndustryCodeType.valueOf(domain));
    }

    @Override
    protected OptionEntry buildEntry(Context context, Element option) {
        String value = option.getAttributeValue("value");
        String description = option.getTextTrim();
        StringBuilder displayText = new StringBuilder(value);
        displayText.append(" - ");
        displayText.append(description);

        // For value "1234" and text "Widgets" the display text is "1234 - Widgets"; this
        // constructor is given no selected flag, so the option's selected attribute is not read.
        return new OptionEntry(value, displayText.toString());
    }

}
