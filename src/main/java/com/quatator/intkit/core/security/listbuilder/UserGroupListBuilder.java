package com.quatator.intkit.core.security.listbuilder;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.security.model.IntKitUserGroup;

import java.util.List;

/**
 * Builds a custom list for the user groups of the primary user group of the current authenticated subject.
 */
public class UserGroupListBuilder implements ICustomListBuilder {

  @Override
  public OptionList generate( final DataManager dataManager, final OptionList.Key key, final OptionList existingListToUpdate ) {
    final IntKitUserGroup primaryUserGroup = ListBuilderUtility.getCurrentUserGroupInContext( dataManager );
    // Lists the primary group itself and all the groups nested under it.
    final List<IntKitUserGroup> userGroups = primaryUserGroup.getUserGroups();
    return ListBuilderUtility.convert( userGroups, existingListToUpdate );
  }

  @Override
  public String getDefaultValue( final DataManager dataManager, final OptionList.Key key, final OptionList displayList ) {
    // No preselected entry.
    return null;
  }

}
