/*
 * Reshapes a personal auto upload before import by filling missing fields from related ones and
 * rewriting codes, all in the one shared APDataCollection. alterImportData runs seven steps in a
 * fixed order: street address from mailing address, interest code mapping, controlling state,
 * copying additional interests up to the policy level, driver names, residence date, and uninsured
 * motorist coverage. Most steps write only when their target reads empty or null, so values the
 * upload already carries are kept. The interest code and UM coverage steps write regardless.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.ExceptionLogger;
import com.quatator.upload.IUploadDataConverter;
import com.quatator.xpath.XPathException;

import java.util.List;

public class PersAutoUploadDataConverter implements IUploadDataConverter {
  /*
   * (non-Javadoc)
   * @see com.quatator.upload.IUploadDataConverter#alterImportData(com.quatator.domXML.APDataCollection,
   * com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData)
   */
  public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
    updateHomeAddress(apData);
    // The code mapping runs before updateAdditionalInterest, so interests that step copies to
    // PersPolicy afterwards are not passed through the mapping in this call.
    updateInterestCodeTable(apData);
    updateControllingState(apData);
    updateAdditionalInterest(apData);
    updateDriverInfo(apData);
    updateCurrentResidenceDt(apData);
    updateUMUIMCoverage(apData);
  }

  private void updateUMUIMCoverage(APDataCollection apData) {
    // Only the first vehicle (index 0) is checked for a UMISP coverage; a count of zero skips the
    // whole step.
    String coverageCdXpath = "PersAutoLineBusiness.PersVeh[0].Coverage[CoverageCd='UMISP'].CoverageCd";
    int coverageCdCount = apData.getCount(coverageCdXpath);
    // The coverage code is set first because both limit copies below find their target by
    // CoverageCd='UM', so the coverage tagged UMCSL_UM must already carry that code.
    if (coverageCdCount > 0) {
      // update UM coverage
      apData.setFieldValue("PersAutoLineBusiness.Coverage[@AP_ID='UMCSL_UM'].CoverageCd", "UM");

      // copy limits.
      apData.setFieldValue("PersAutoLineBusiness.Coverage[CoverageCd='UM'].Limit[LimitAppliesToCd='PerPerson'].FormatInteger",
          apData
              .getFieldValue(
                  "PersAutoLineBusiness.PersVeh[0].Coverage[CoverageCd='UMISP'].Limit[LimitAppliesToCd='PerPerson'].FormatInteger",
                  null));
      // The per-accident limit is copied the same way as the per-person limit; a missing source
      // limit is passed on as null.
      apData.setFieldValue("PersAutoLineBusiness.Coverage[CoverageCd='UM'].Limit[LimitAppliesToCd='PerAcc'].FormatInteger",
          apData
              .getFieldValue(
                  "PersAutoLineBusiness.PersVeh[0].Coverage[CoverageCd='UMISP'].Limit[LimitAppliesToCd='PerAcc'].FormatInteger",
                  null));
    }
  }

  private void updateCurrentResidenceDt(APDataCollection apData) {
    // Copies the length-at-address effective date into CurrentResidenceDt only when
    // CurrentResidenceDt reads null and the effective date does not.
    if (apData.getFieldValue("PersPolicy.PersApplicationInfo.CurrentResidenceDt", null) == null
        && apData.getFieldValue("PersPolicy.PersApplicationInfo.LengthTimeCurrentAddr.EffectiveDt", null) != null) {
      apData.setFieldValue("PersPolicy.PersApplicationInfo.CurrentResidenceDt",
          apData.getFieldValue("PersPolicy.PersApplicationInfo.LengthTimeCurrentAddr.EffectiveDt", null));
    }

  }

  private void updateDriverInfo(APDataCollection apData) {
    int driverCount = apData.getCount("PersAutoLineBusiness.PersDriver");
    for (int i = 0; i < driverCount; i++) {
      // A driver with no GivenName but with a CommercialName gets the commercial name copied into
      // GivenName; drivers that already have a GivenName are left alone.
      if (apData
          .getFieldValue("PersAutoLineBusiness.PersDriver[" + i + "].GeneralPartyInfo.NameInfo.PersonName.GivenName",
              null) == null
          && apData
              .getFieldValue(
                  "PersAutoLineBusiness.PersDriver[" + i
                      + "].GeneralPartyInfo.NameInfo.CommlName.CommercialName", null) != null) {
        apData.setFieldValue("PersAutoLineBusiness.PersDriver[" + i
            + "].GeneralPartyInfo.NameInfo.PersonName.GivenName",
            apData.getFieldValue(
                "PersAutoLineBusiness.PersDriver[" + i + "].GeneralPartyInfo.NameInfo.CommlName.CommercialName", null));
      }
    }

  }

  /**
   * @param apData
   */
  private void updateInterestCodeTable(APDataCollection apData) {

    String nature = apData.getFieldValue(
        "PersPolicy.AdditionalInterest.AdditionalInterestInfo.NatureInterestCd", null);
    // This check is required, because a switch on a null String throws NullPointerException.
    if (nature != null) {
      String returnInterestType = null;
      // Two-letter codes are mapped to the longer codes, for example LH becomes LIEN; any other
      // code falls to default and is written back unchanged.
      switch (nature) {
      case ("AI"):// replace with ("ADDIN")
        returnInterestType = "ADDIN";
        break;
      case ("AD"):// replace with ("AINT")
        returnInterestType = "AINT";
        break;
      case ("IL"): // replace with ("AILH")
        returnInterestType = "AILH";
        break;
      case ("FC"): // replace with ("FINCO")
        returnInterestType = "FINCO";
        break;
      case ("LH"): // replace with ("LIEN")
        returnInterestType = "LIEN";
        break;
      case ("LP"): // replace with ("LOSSP")
        returnInterestType = "LOSSP";
        break;
      case ("LI"): // replace with ("LOSSPAI")
        returnInterestType = "LOSSPAI";
        break;
      case ("LO"): // replace with ("LENDLOSS")
        returnInterestType = "LENDLOSS";
        break;
      default:
        returnInterestType = nature;
      }

      // The write happens for every non-null code, unmapped ones included, and targets the same
      // unindexed path that was read.
      apData.setFieldValue("PersPolicy.AdditionalInterest.AdditionalInterestInfo.NatureInterestCd",
          returnInterestType);
    }
  }

  private void updateHomeAddress(APDataCollection apData) {
    String homeAddr1 = apData
        .getFieldValue(
            "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].Addr1",
            null);
    String homeCity = apData
        .getFieldValue(
            "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].City",
            null);
    String homeState = apData
        .getFieldValue(
            "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].StateProvCd",
            null);
    String homeZip = apData
        .getFieldValue(
            "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].PostalCode",
            null);

    // The mailing fallback runs only when all four street parts are empty; a street address with
    // even one part present is kept as it is.
    if (BaseValidator.checkIsEmpty(homeAddr1) && BaseValidator.checkIsEmpty(homeCity)
        && BaseValidator.checkIsEmpty(homeState) && BaseValidator.checkIsEmpty(homeZip)) {
      // fall back to the mailing address
      homeAddr1 = apData
          .getFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].Addr1",
              null);
      homeCity = apData
          .getFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].City",
              null);
      homeState = apData
          .getFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].StateProvCd",
              null);
      homeZip = apData
          .getFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].PostalCode",
              null);

      // Home address cannot be a PO Box.
      homeAddr1 = isAddrLine1POBox(homeAddr1) ? null : homeAddr1;

      apData
          .setFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].Addr1",
              homeAddr1);
      apData
          .setFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].City",
              homeCity);
      apData
          .setFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].StateProvCd",
              homeState);
      apData
          .setFieldValue(
              "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].PostalCode",
              homeZip);

    }
  }

  /**
   * 
   * @param homeAddr1
   * @return True if the address provided is a PO Box. False otherwise.
   */
  private boolean isAddrLine1POBox(String homeAddr1) {
    boolean isPOBox = false;
    if (homeAddr1 != null) {
      // Spaces and periods are removed and the text is upper-cased, so P.O. Box 12 and po box 12
      // both reduce to POBOX12, which contains POBOX.
      String addLine1RemovedSpecialCharacters = homeAddr1;
      addLine1RemovedSpecialCharacters = addLine1RemovedSpecialCharacters.replace(" ", "");
      addLine1RemovedSpecialCharacters = addLine1RemovedSpecialCharacters.replace(".", "");
      addLine1RemovedSpecialCharacters = addLine1RemovedSpecialCharacters.trim();
      addLine1RemovedSpecialCharacters = addLine1RemovedSpecialCharacters.toUpperCase();
      isPOBox = addLine1RemovedSpecialCharacters.contains("POBOX");
    }
    return isPOBox;
  }

  /**
   * @param apData
   */
  private void updateControllingState(APDataCollection apData) {
    String stateProvCd = null;
    String controllingStateXPath = "PersPolicy.ControllingStateProvCd";
    String controllingStateProvCd = apData.getFieldValue(controllingStateXPath, null);
    // An existing controlling state is never replaced.
    if (!BaseValidator.checkIsEmpty(controllingStateProvCd))
      return;

    // get mailing address
    stateProvCd = apData
        .getFieldValue(
            "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].StateProvCd",
            null);
    // Fallback order is the insured's mailing address state first, then garaging address states by
    // Location index.
    if (BaseValidator.checkIsEmpty(stateProvCd)) {
      // get garaging address
      int numLocations = apData.getCount("Location");
      for (int i = 0; i < numLocations; i++) {
        stateProvCd = apData
            .getFieldValue("Location.Addr[AddrTypeCd='GaragingAddress'].StateProvCd", i,
                null);
        // The loop stops at the first Location whose garaging state is non-empty; later locations
        // are not read.
        if (!BaseValidator.checkIsEmpty(stateProvCd)) {
          break;
        }
      }
    }

    // update state code
    if (!BaseValidator.checkIsEmpty(stateProvCd)) {
      // The field is written only when a state was found; if every source is empty, it is left as
      // it was.
      apData.setFieldValue(controllingStateXPath, stateProvCd);
    }

  }

  /**
   * Upload record model restructuring. Copies the "AdditionalInterest" aggregates found
   * under PersAutoLineBusiness and its PersVeh aggregates to the PersPolicy level.
   * 
   * @param apData the transaction apData.
   */
  private void updateAdditionalInterest(APDataCollection apData) {
    try {
      // Selects the direct children of PersAutoLineBusiness under the document root; the list is
      // fetched once, before any appending.
      List<Aggregate> rootLevelAggregates = apData.selectNodes("/*/PersAutoLineBusiness/*");
      // Line-level AdditionalInterest aggregates are cloned and appended under PersPolicy without
      // an IdRef; the originals are not removed here.
      for (Aggregate aggregate : rootLevelAggregates) {
        // if this aggregate is an AdditoinlInterest aggregate...
        if ("AdditionalInterest".equals(aggregate.getElement().getName())) {
          // clone our aggregate
          aggregate = (Aggregate) aggregate.clone();
          // append it to the Personal Policy level
          aggregate.appendTo(apData, "PersPolicy", null);
        }
        // else if this aggregate is a PersVeh aggregate...
        else if ("PersVeh".equals(aggregate.getElement().getName())) {
          // and select the child aggregates of the personal vehicle
          List<Aggregate> persVehLevelAggregates =
              apData.selectNodes("/*/"
                  + aggregate.getElementPath().replace('.', '/')
                  + "[@id='" + aggregate.getElement().getAttributeValue("id") + "']/*");
          for (Aggregate persVehAggregate : persVehLevelAggregates) {
            // if this child aggregate is an AdditoinlInterest aggregate...
            if ("AdditionalInterest".equals(persVehAggregate.getElement().getName())) {
              // lets set the IdRef attribute to be the id of the personal vehicle
              persVehAggregate.getElement().setAttribute("IdRef",
                  aggregate.getElement().getAttributeValue("id"));
              // clone our persVehAggregate
              persVehAggregate = (Aggregate) persVehAggregate.clone();
              // append it to the Personal Policy level
              persVehAggregate.appendTo(apData, "PersPolicy", null);
            }
          }
        }
      }
    } catch (XPathException exception) {
      // An XPathException ends the copy loop. Aggregates appended before it stay under PersPolicy,
      // and the exception is only logged, so alterImportData goes on to the remaining steps.
      ExceptionLogger.log(exception, getClass(), "updateAdditionalInterest");
    }

  }


}
