/*
 * Strips the entry built from "CTO|Chief Technology Officer" out of the Title/Relationship list in
 * place, returns that same list, and supplies no default value.
 */
package com.quatator.intkit.workerscomp.individuals;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;

/**
 * Example Custom List Builder that removes the "Chief Technology Officer" entry
 * from the Title/Relationship list.
 */
public class TitleRelationshipBuilder implements ICustomListBuilder {

    @Override
    public OptionList generate(DataManager dataManager, OptionList.Key key, OptionList existingListToUpdate) {
        
        // A null list is passed straight through and returned as null.
        if(existingListToUpdate != null) {
            existingListToUpdate.remove(new OptionEntry("CTO|Chief Technology Officer"));
        }
        
        return existingListToUpdate;
    }

    @Override
    public String getDefaultValue(DataManager dataManager, OptionList.Key key, OptionList optionList) {
        // Returns null for every data manager, key and list.
        return null;
    }

}
