/*
 * Fills an option list from an external source. The backend call takes a source and target from
 * the builder context's configuration and asks DataModelProvider for that option list. Each
 * returned option element becomes an OptionEntry made of its value attribute and its trimmed text.
 */
package com.quatator.intkit.core.data;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.data.DataModelProvider;

import java.text.ParseException;
import java.util.Map;

import org.jdom2.Element;

/**
 * This builder gets an external option list, using the configured source and target
 * 
 * 
 */
public class ExternalOptionsListBuilder extends BaseListBuilder {

    /**
     * @see com.quatator.intkit.core.product.BaseListBuilder#callBackendProvider(
     *      BaseListBuilder.Context)
     */
	@Override
	protected Response callBackendProvider(BaseListBuilder.Context context) throws ServiceException, ParseException, com.quatator.security.exception.SecurityException {

        DataModelProvider provider = new DataModelProvider();
        String source = "";
        String target = "";
        
        // The last configuration entry supplies source and target
        for(Map.Entry<String,String> configItem : context.getConfiguration().entrySet()) {
            // Each pass overwrites both values, so with several entries only the last one iterated
            // is used; with no entries both stay empty strings.
            source = configItem.getKey();
            target = configItem.getValue();
        }
		return provider.getExternalOptionList(source, target);
	}

    /**
     * @see com.quatator.intkit.core.product.BaseListBuilder#buildEntry(
     *      BaseListBuilder.Context, Element)
     */
	@Override
	protected OptionEntry buildEntry(BaseListBuilder.Context context, Element option) {

        String value = option.getAttributeValue("value");
        // The trimmed text serves as the label as is, e.g. <option value="X"> Foo </option> gives
        // value X and label Foo.
        String description = option.getTextTrim();
        
        return new OptionEntry(value, description);
	}

}
