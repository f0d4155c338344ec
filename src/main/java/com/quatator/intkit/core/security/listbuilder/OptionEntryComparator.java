package com.quatator.intkit.core.security.listbuilder;

import com.quatator.html.optionutils.OptionEntry;

import java.util.Comparator;

/** Compares two option entries using the display text */
public final class OptionEntryComparator implements Comparator<OptionEntry> {

  private OptionEntryComparator() {
    // this singleton can only be instantiated internally
  }

  @Override
  public int compare(final OptionEntry o1, final OptionEntry o2) {
    // Case-sensitive, so uppercase display texts sort before lowercase ones; a null display text
    // throws.
    return o1.getDisplayText().compareTo(o2.getDisplayText());
  }

  private static final OptionEntryComparator OPTION_ENTRY_COMPARATOR = new OptionEntryComparator();

  /**
   * The comparator holds no state, so one shared instance serves every caller.
   */
  public static OptionEntryComparator get() {
    return OPTION_ENTRY_COMPARATOR;
  }
}
