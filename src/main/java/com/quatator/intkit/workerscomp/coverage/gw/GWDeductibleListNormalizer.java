/*
 * Rebuilds a backend deductible option list as a new list of entries the intkit can use. For each
 * backend entry, normalize scans the value translation map in insertion order and takes the first
 * key found inside the entry's value. It rewrites that key in the value, then runs the display
 * text through every display-text replacement in order and trims it. Entries whose value contains
 * no key produce nothing. Both maps are built once at class load and are only read afterwards.
 */
package com.quatator.intkit.workerscomp.coverage.gw;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.product.IListNormalizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * An {@link IListNormalizer} that translates the backend deductible list
 * (including the displayText) into a list that can be used by the intkit.
 * Entries whose value matches none of the known deductible keys are dropped.
 *
 */
public final class GWDeductibleListNormalizer
    implements
        IListNormalizer
{

    private static final Map<String, String>
        BACKEND_DEDUCTIBLE_VALUE_TRANSLATION_MAP =
            createBackEndDeductibleValueTranslationMap();

    private static final Map<String, String>
        BACKEND_DEDUCTIBLE_DISPLAY_TEXT_TRANSLATION_MAP =
            createBackEndDeductibleDisplayValueTranslationMap();

    private static Map<String, String>
        createBackEndDeductibleValueTranslationMap()
    {
        final Map<String, String> translationMap =
            new LinkedHashMap<String, String>();

        translationMap.put( "clm-aggregate", "CL[a]Aggregate" );
        translationMap.put( "med+indem", "MEDIND[b]" );
        translationMap.put( "med", "MED[c]" );
        translationMap.put( "indem", "IND[d]" );
        translationMap.put( "co-ins", "CL[e]Coinsurance" );
        translationMap.put( "coinsurance", "Coinsurance[f]" );

        return translationMap;
    }

    private static Map<String, String>
        createBackEndDeductibleDisplayValueTranslationMap()
    {
        final Map<String, String> translationMap =
            new LinkedHashMap<String, String>();

        // These run one after another, so "500 clm aggregate" becomes "500 /aggregate" and then
        // "500 /"; "med+indemnity" must come before "indemnity" and "med" so that it is removed
        // whole.
        translationMap.put( "clm ", "/" );
        translationMap.put( "aggregate", "" );
        translationMap.put( "med+indemnity", "" );
        translationMap.put( "indemnity", "" );
        translationMap.put( "med", "" );
        translationMap.put( "co-ins", "" );
        translationMap.put( "coinsurance", "" );

        return translationMap;
    }

    @Override
    public OptionList normalize( final OptionList backendList )
    {
        // Results go into a fresh list, and this method does not alter backendList itself.
        final OptionList optionList = new OptionList();
        for ( OptionEntry entry : backendList )
        {
            String currentValue = entry.getValue();
            // The first matching key wins and the break below ends the scan, so the value
            // "med+indem" becomes "MEDIND[b]" rather than "MED[c]+indem".
            for ( Map.Entry<String, String> translationEntry : BACKEND_DEDUCTIBLE_VALUE_TRANSLATION_MAP
                .entrySet() )
            {
                String key = translationEntry.getKey();
                if ( currentValue.contains( key ) )
                {
                    // String.replace swaps every literal occurrence of the key, not just the
                    // first, and matching is case-sensitive.
                    String replacementOptionValue =
                        currentValue.replace( key, translationEntry.getValue() );

                    String displayText = entry.getDisplayText();

                    for ( Map.Entry<String, String> displayEntry : BACKEND_DEDUCTIBLE_DISPLAY_TEXT_TRANSLATION_MAP
                        .entrySet() )
                    {
                        displayText =
                            displayText.replace(
                                displayEntry.getKey(),
                                displayEntry.getValue() );
                    }

                    // Trimming drops the spaces left behind where words were blanked out.
                    final OptionEntry replacementOptionEntry = new OptionEntry(
                        replacementOptionValue, displayText.trim() );

                    optionList.add( replacementOptionEntry );
                    break;
                }
            }
        }
        return optionList;
    }

}
