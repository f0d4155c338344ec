/*
 * Builds the option list of the subjects belonging to the current subject's primary user group. It
 * asks the registered security provider for those subjects and converts them into entries keyed by
 * id, labelled with the display name and sorted by display text.
 */
package com.quatator.intkit.core.security.listbuilder;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.intkit.core.security.model.IntKitUserGroup;
import com.quatator.intkit.core.security.provider.IntKitSecurityProvider;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.impl.SecurityProfileManager;

import java.util.List;

/** Builds a custom list for the Producers for the primary group of the current authenticated subject */
public class ProducerListBuilder implements ICustomListBuilder {

  @Override
  public OptionList generate( final DataManager dataManager, final OptionList.Key key, final OptionList existingListToUpdate ) {
    final IntKitUserGroup primaryUserGroup = ListBuilderUtility.getCurrentUserGroupInContext( dataManager );
    // The registered provider must be an IntKitSecurityProvider, otherwise this cast throws
    // ClassCastException.
    final IntKitSecurityProvider securityProvider = (IntKitSecurityProvider) SecurityProfileManager.get().getSecurityProvider();
    try {
      // The group is identified by its id, so the lookup reflects the provider's current
      // membership for that group.
      final List<IntKitSubject> users = securityProvider.getSubjectsForUserGroup(primaryUserGroup.getId());
      return ListBuilderUtility.convert(users, existingListToUpdate);
    } catch (final com.quatator.security.exception.SecurityException e) {
      ExceptionLogger.log(e, getClass(), "generate");
      // This method declares no checked exception, so the logged security failure is rethrown
      // unchecked and no partial list is returned.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getDefaultValue( final DataManager dataManager, final OptionList.Key key, final OptionList displayList ) {
    // Null means no entry is preselected.
    return null;
  }

}
