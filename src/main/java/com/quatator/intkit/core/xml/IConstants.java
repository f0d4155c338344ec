package com.quatator.intkit.core.xml;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shared path expressions and field ids for the work packet. Predicates such as
 * MiscPartyRoleCd='AccountHolder' narrow a MiscParty to one role. Paths without a predicate, such
 * as MiscParty, match every occurrence. The two lists below are unmodifiable, so any attempt to
 * add or remove an entry throws UnsupportedOperationException.
 */
public interface IConstants {
    /**
     * Location element.
     */
    public static final ElementPathExpression LOCATION_XPATH =
        new ElementPathExpression("Location");

    /**
     * Operation parameter directive to forcefully create an external ID.
     */
    public static final String FORCE_CREATE_EXTERNAL_ID = "FORCE_CREATE_EXTERNAL_ID";
    /**
     * Account Holder Name.
     */
    public static final ElementPathExpression ACCOUNT_HOLDER_XPATH =
        new ElementPathExpression("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder']");

    /**
     * Account Holder role of the Account Holder.
     */
    public static final ElementPathExpression ACCOUNT_HOLDER_ACCOUNT_HOLDER_ROLE_XPATH =
        new ElementPathExpression("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].MiscPartyInfo[MiscPartyRoleCd='AccountHolder']");

    /**
     * Account Holder on Insurer Id Field.
     */
    public static final APDataCollection.FieldId ACCOUNT_HOLDER_INSURER_ID =
        APDataCollection.FieldId.acquire("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].ItemIdInfo.ExternalSystemId");

    /**
     * Account Holder Party Info Block.
     */
    public static final ElementPathExpression ACCOUNT_HOLDER_PARTY_INFO_XPATH =
        new ElementPathExpression("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo");

    /**
     * Contact in Work Packet.
     */
    public static final ElementPathExpression CONTACT_XPATH =
        new ElementPathExpression("MiscParty");

    /**
     * Contact Address.
     */
    public static final ElementPathExpression CONTACT_ADDRESS_XPATH =
        new ElementPathExpression("MiscParty.GeneralPartyInfo.Addr");


    /**
     * Producer in Work Packet.
     */
    public static final ElementPathExpression PRODUCER_XPATH =
        new ElementPathExpression("Producer");

    /**
     * Insured in Work Packet.
     */
    public static final ElementPathExpression INSURED_XPATH =
        new ElementPathExpression("InsuredOrPrincipal");

    /**
     * Insured Address.
     */
    public static final ElementPathExpression INSURED_ADDRESS_XPATH =
        new ElementPathExpression("InsuredOrPrincipal.GeneralPartyInfo.Addr");
    
    
    /**
     * Work Comp Individuals.
     */
    public static final ElementPathExpression WORK_COMP_INDIVIDUALS_XPATH =
        new ElementPathExpression("WorkCompLineBusiness.WorkCompIndividuals");
    
    /**
     * Comm Policy Contact.
     */
    public static final ElementPathExpression COMMERCIAL_CONTACT_XPATH =
        new ElementPathExpression("CommlPolicy.MiscParty");

    /**
     * Comm Policy Contact Address
     */
    public static final ElementPathExpression COMMERCIAL_CONTACT_ADDR_XPATH =
        new ElementPathExpression("CommlPolicy.MiscParty.GeneralPartyInfo.Addr");

    /**
     * Personal Policy Contact
     */
    public static final ElementPathExpression PERSONAL_CONTACT_XPATH =
        new ElementPathExpression("PersPolicy.MiscParty");

    /**
     * Personal Policy Contact Address
     */
    public static final ElementPathExpression PERSONAL_CONTACT_ADDR_XPATH =
        new ElementPathExpression("PersPolicy.MiscParty.GeneralPartyInfo.Addr");

    /**
     * XPaths used for account search.
     */
    public static final List<ElementPathExpression> ACCOUNT_SEARCH_XPATHS =
        Collections.unmodifiableList(Arrays.asList(
            CONTACT_XPATH,
            CONTACT_ADDRESS_XPATH,
            LOCATION_XPATH
        ));

    /**
     * General Liability Additional Interest.
     */
    public static final ElementPathExpression GENERAL_LIABILITY_ADDL_INT_XPATH = new ElementPathExpression("CommlPolicy.AdditionalInterest");
    
    /**
     * XPaths that make up the Work Item.
     */
    public static final List<ElementPathExpression> WORK_ITEM_XPATHS = Collections.unmodifiableList(
        Arrays.asList(
            COMMERCIAL_CONTACT_XPATH,
            COMMERCIAL_CONTACT_ADDR_XPATH,
            PERSONAL_CONTACT_XPATH,
            PERSONAL_CONTACT_ADDR_XPATH,
            LOCATION_XPATH,
            INSURED_XPATH,
            INSURED_ADDRESS_XPATH,
            WORK_COMP_INDIVIDUALS_XPATH,
            GENERAL_LIABILITY_ADDL_INT_XPATH
        ));
}
