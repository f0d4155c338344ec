// Stand-in for the host platform's com.quatator.customlists.ICustomListBuilder: the hook a "custom:" option list key names.
package com.quatator.customlists;

import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionList;

/** Builds (or changes) an option list for a {@code custom:<class>:<target>} key. */
public interface ICustomListBuilder {

    /** The list to show; {@code existingListToUpdate} may be null. */
    OptionList generate(DataManager dataManager, OptionList.Key key, OptionList existingListToUpdate);

    /** The value to preselect, or null. */
    String getDefaultValue(DataManager dataManager, OptionList.Key key, OptionList displayList);
}
