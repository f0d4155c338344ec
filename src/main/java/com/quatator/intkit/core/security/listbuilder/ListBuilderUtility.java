package com.quatator.intkit.core.security.listbuilder;

import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.security.model.IDisplayIdentity;
import com.quatator.intkit.core.security.model.IntKitUserGroup;
import com.quatator.security.profile.ISecurityProfile;

import java.util.Collections;
import java.util.List;

/** A utility class for building ListBuilder lists */
public final class ListBuilderUtility {

  private ListBuilderUtility() {
    // not instantiable
  }

  /**
   * Converts the specified identities to an OptionList.
   *
   * @param identities an {@link List} of {@link IDisplayIdentity}
   * @param existingListToUpdate (optional) the existing list to update --- this list
   * will be updated <em>and</em> returned if specified.
   * @return an OptionList of "Key/Display Name" pairs.
   */
  public static OptionList convert(final List<? extends IDisplayIdentity> identities,final OptionList existingListToUpdate) {
    final OptionList optionList = new OptionList();

    // populate the option list
    for (final IDisplayIdentity identity : identities) {
      // The ID becomes the option key and the display name the shown text; null identities throw.
      optionList.add(new OptionEntry(identity.getId().asString(), identity.getDisplayName()));
    }

    // Only the new entries are sorted; when appended, existing entries keep their positions ahead
    // of them.
    Collections.sort(optionList, OptionEntryComparator.get());

    // add the component options and return
    if (existingListToUpdate != null) {
      // Duplicates already in the existing list are not removed.
      existingListToUpdate.addAll(optionList);
      return existingListToUpdate;
    } else {
      return optionList;
    }
  }

  /**
   * Returns the primary user group of the current subject in the data manager's security profile.
   *
   * @param dataManager data manager
   * @return UserGroup
   */
  public static IntKitUserGroup getCurrentUserGroupInContext(final DataManager dataManager) {
    final ISecurityProfile securityProfile = dataManager.getSecurityProfile();

    // Follows the primary group of the current subject's principal; throws ClassCastException when
    // it is not an IntKitUserGroup.
    return (IntKitUserGroup) securityProfile.getUserGroups().getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
  }
}
