/*
 * Fills an option list with underwriting companies. The backend call asks DataModelProvider for
 * them. Each returned option element becomes an OptionEntry whose value is its value attribute and
 * whose label joins that value with the element's trimmed text.
 */
package com.quatator.intkit.core.data;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.data.DataModelProvider;

import java.text.ParseException;

import org.jdom2.Element;

/**
 * This builder gets UW Company List for option list
 * 
 * 
 */
public class UWCompanyListBuilder extends BaseListBuilder {

    /**
     * @see com.quatator.intkit.core.product.BaseListBuilder#callBackendProvider(
     *      BaseListBuilder.Context)
     */
	@Override
	protected Response callBackendProvider(BaseListBuilder.Context context) throws ServiceException, ParseException, com.quatator.security.exception.SecurityException {

        DataModelProvider provider = new DataModelProvider();        
		return provider.getUWCompanies(true);
	}

    /**
     * @see com.quatator.intkit.core.product.BaseListBuilder#buildEntry(
     *      BaseListBuilder.Context, Element)
     */
	@Override
	protected OptionEntry buildEntry(BaseListBuilder.Context context, Element option) {
        
        String value = option.getAttributeValue("value");
        String description = option.getTextTrim();
        
        // The label shows the company code before its name, e.g. value C7 with text " Carrier A "
        // becomes "C7 : Carrier A"; the value attribute must not be missing, since a null String
        // here throws NullPointerException.
        StringBuilder displayText = new StringBuilder(value);
        displayText.append(" : ");
        displayText.append(description);
        
        return new OptionEntry(value, displayText.toString());
	}

}
