package com.quatator.intkit.core.product;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;

/**
 * A list builder used for the Legal Entity list. It removes the "LC|Limited Corporation" and "MU|Municipality"
 * values from the existing list.
 *
 */
public class LegalEntityBuilder implements ICustomListBuilder {

    public OptionList generate(DataManager dataManager, OptionList.Key key, OptionList existingListToUpdate) {
        // Returns null when no existing list is given. The removals only take effect if
        // OptionEntry equality matches these "code|text" forms.
        if (existingListToUpdate != null) {
            existingListToUpdate.remove(new OptionEntry("LC|Limited Corporation"));
            existingListToUpdate.remove(new OptionEntry("MU|Municipality"));
        }
        return existingListToUpdate;
    }

    public String getDefaultValue(DataManager dataManager, OptionList.Key key, OptionList displayList) {
        return null;
    }
}
