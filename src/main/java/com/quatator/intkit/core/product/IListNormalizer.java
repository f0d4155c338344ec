package com.quatator.intkit.core.product;

import com.quatator.html.optionutils.OptionList;

/**
 * This interface is part of a solution for normalizing list data (changing a list from mixed case to upper case or
 * simpler) displays. To use it a property named [className].list_normalizer is added to the project's AppProperties,
 * where [className] is the name of the list builder class and the property value names the concrete class that
 * implements this interface to perform the actual normalization.
 * Typically i18n string lists are good targets for normalization.
 *
 */
public interface IListNormalizer {

    /**
     * The implementing classes operation. Defines how to transform the list contents.
     *
     * @param originalList
     *            The list whose values are to be normalized.
     *
     * @return The transformed list.
     */
    OptionList normalize(OptionList originalList);

}
