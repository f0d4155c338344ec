/*
 * Builds the option list of the line-of-business entries in the licensing info of the current
 * subject's primary user group. The entries are keyed by identity id, labelled with the display
 * name and sorted by display text, and no default value is offered.
 */
package com.quatator.intkit.core.security.listbuilder;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.security.model.IntKitUserGroup;

/** Builds a custom list for the LOB's for the current authenticated subject of the DataManager */
public class LOBListBuilder implements ICustomListBuilder {

  @Override
  public OptionList generate( final DataManager dataManager, final OptionList.Key key, final OptionList existingListToUpdate ) {
    final IntKitUserGroup primaryUserGroup = ListBuilderUtility.getCurrentUserGroupInContext( dataManager );
    // Only the new entries are sorted; if a list to update is given, they are appended after its
    // existing contents and that same list is returned.
    return ListBuilderUtility.convert( primaryUserGroup.getLicensingInfo(), existingListToUpdate );
  }

  @Override
  public String getDefaultValue( final DataManager dataManager, final OptionList.Key key, final OptionList displayList ) {
    return null;
  }

}
