package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.RandomGUID;
import com.quatator.upload.IUploadDataConverter;

import java.util.HashMap;

/**
 * Upload data converter to handle transaction upload data alterations for
 * commercial umbrella products
 */
public class CommlUmbrellaUploadDataConverter implements IUploadDataConverter {

  private static final String WATERCRAFT_XPATH = "CommlUmbrellaLineBusiness.WatercraftLiabilityInfo";
  private static final String POLICY_COV_BASE_PATH = "CommlUmbrellaLineBusiness.CommlCoverage";
  private static final String FEET_QUALIFIER = "Ft";
  private static final String UNDERLY_EXPOSURE_XPATH = "CommlUmbrellaLineBusiness.UnderlyingExposureInfo";
  private static final String PRIOR_POLICY_XPATH = "CommlPolicy.OtherOrPriorPolicy";

  /**
   * Maps an incoming policy coverage code to the code it is replaced with; a code that is not a
   * key is left as it is. The lookup is case-sensitive, unlike the EXLIA line check.
   */
  private static HashMap<String, String> COVERAGE_MAP = new HashMap<String, String>();

  static {
    COVERAGE_MAP.put("EXLIA", "CUMBR");
  }

  /**
   * Runs the shared commercial alterations first, so every umbrella-specific step below sees data
   * the common converter has already altered.
   */
  @Override
  public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
    new CommlCommonUploadDataConverter().alterImportData(apData, stepData);
    // Override the Missing Unit Measurement code for the WaterCraft
    // Length.
    updateWaterCraftLengthUnitMeasureCd(apData);
    // Coverage codes are renamed only when the line of business code is EXLIA, compared
    // case-insensitively; other lines keep their coverage codes unchanged.
    if (isEXLIAPolicy(apData)) {
      normalizePolicyCoverageCode(apData);
    }

    // Fix the Underlying Policy Information
    updateUnderlyingExposureInfo(apData);

    // This step must stay ahead of nothing else here, since it only touches the CUMBR17 and
    // CUMBR18 answers.
    updateProductLiabilityExposure(apData);

    // Fix the LOBCd for prior related policies
    updatePriorPolicyLobCd(apData);
  }

  /**
   * A watercraft length with a value but no unit gets "Ft"; a length that is empty, or a unit
   * already present, is left unchanged.
   */
  private void updateWaterCraftLengthUnitMeasureCd(APDataCollection apData) {
    int waterCraftCoverageCount = apData.getCount(WATERCRAFT_XPATH);

    String waterCraftLengthX = WATERCRAFT_XPATH + ".Length";

    for (int i = 0; i < waterCraftCoverageCount; i++) {
      String lengthVal = apData.getFieldValue(waterCraftLengthX + ".NumUnits", i, "");
      String unitMeasureCd = apData.getFieldValue(waterCraftLengthX + ".UnitMeasurementCd", i, "");

      if (lengthVal.length() > 0 && unitMeasureCd.length() <= 0) {
        apData.setFieldValue(waterCraftLengthX + ".UnitMeasurementCd", i, FEET_QUALIFIER);
      }
    }
  }

  /**
   * Returns true if the policy is EXLIA based on Line-Of-Business code
   * 
   * @param apData
   * @return
   */
  private boolean isEXLIAPolicy(APDataCollection apData) {
    String lobCode = apData.getFieldValue("CommlUmbrellaLineBusiness.LOBCd", "");
    if (lobCode.equalsIgnoreCase("EXLIA")) {
      return true;
    }
    return false;
  }

  /**
   * Normalizes Policy Coverage codes
   * 
   * @param apData
   */
  private void normalizePolicyCoverageCode(APDataCollection apData) {
    // A count of zero skips the loop, so an umbrella line with no coverages is left untouched.
    int policyCoverageCount = apData.getCount(POLICY_COV_BASE_PATH);
    String policyCoverageCodePath = POLICY_COV_BASE_PATH + ".CoverageCd";
    for (int i = 0; i < policyCoverageCount; i++) {
      String policyCoverageCode = apData.getFieldValue(policyCoverageCodePath, i, "");
      if (COVERAGE_MAP.containsKey(policyCoverageCode)) {
        // If the coverage code is contained in the map then normalize it.
        policyCoverageCode = COVERAGE_MAP.get(policyCoverageCode);
        apData.setFieldValue(policyCoverageCodePath, i, policyCoverageCode);
      }
    }
  }

  /**
   * For each Policy which has a PolicyCd value as 'Prior', the LOBCd value
   * points to UMBRC if no LOB value exists.
   * 
   * @param apData
   */
  private void updatePriorPolicyLobCd(APDataCollection apData) {
    // Only entries whose PolicyCd is "Prior" (any case) with an empty LOBCd get "UMBRC"; other
    // policy codes and existing LOB codes are kept.
    int priorCnt = apData.getCount(PRIOR_POLICY_XPATH);

    for (int i = 0; i < priorCnt; i++) {
      String policyCd = apData.getFieldValue(PRIOR_POLICY_XPATH + ".PolicyCd", i, "");
      if (policyCd.equalsIgnoreCase("Prior")) {
        String lobCd = apData.getFieldValue(PRIOR_POLICY_XPATH + ".LOBCd", i, "");
        if (lobCd.length() <= 0) {
          apData.setFieldValue(PRIOR_POLICY_XPATH + ".LOBCd", i, "UMBRC");
        }
      }
    }
  }

  /**
   * If an Underlying GL Policy exists, the relation between the 2 policies is
   * formed: the reference id of the GL policy (generated if missing) is added
   * to every Exposure Info entry that has none.
   * 
   * @param apData
   */
  private void updateUnderlyingExposureInfo(APDataCollection apData) {
    // When several underlying CGL policies match, the single-value reads and writes below use only
    // the one the query resolves to, so all exposure entries point at that policy.
    String policyQuery = PRIOR_POLICY_XPATH + "[PolicyCd='Underly' && LOBCd='CGL']";
    int priorPolicyCnt = apData.getCount(policyQuery);
    if (priorPolicyCnt <= 0) {
      return;
    }
    String policyId = apData.getFieldValue(policyQuery + ".@id", "");
    if (policyId.length() <= 0) {
      // A fresh GUID is written back to the policy before it is used, so the exposure references
      // always resolve to an existing id.
      policyId = RandomGUID.generateGUID();
      apData.setFieldValue(policyQuery + ".@id", policyId);
    }
    int ueiCnt = apData.getCount(UNDERLY_EXPOSURE_XPATH);
    for (int i = 0; i < ueiCnt; i++) {
      String ueiPolicyId = apData.getFieldValue(UNDERLY_EXPOSURE_XPATH + ".@OtherOrPriorPolicyRef", i, "");
      // Existing references are kept; only exposure entries with no policy reference are linked.
      if (ueiPolicyId.length() <= 0) {
        apData.setFieldValue(UNDERLY_EXPOSURE_XPATH + ".@OtherOrPriorPolicyRef", i, policyId);
      }
    }
  }

  /**
   * CUMBR17: If CUMBR18 = YES, then we need to set CUMBR17=YES. CUMBR17: If
   * CUMBR18 = NO and CUMBR17 is empty, then we need to set CUMBR17=NO.
   * 
   * @param apData
   */
  private void updateProductLiabilityExposure(APDataCollection apData) {
    String Cumbr17Response = apData
        .getFieldValue("CommlUmbrellaLineBusiness.QuestionAnswer[QuestionCd='CUMBR17'].YesNoCd", "");
    String Cumbr18Response = apData
        .getFieldValue("CommlUmbrellaLineBusiness.QuestionAnswer[QuestionCd='CUMBR18'].YesNoCd", "");

    // An existing YES for CUMBR17 always wins and is never downgraded.
    if (Cumbr17Response.equalsIgnoreCase("YES")) {
      return;
    }
    if (Cumbr18Response.equalsIgnoreCase("YES")) {
      apData.setFieldValue("CommlUmbrellaLineBusiness.QuestionAnswer[QuestionCd='CUMBR17'].YesNoCd", "YES");
    }
    // NO is copied only into an empty CUMBR17, so an existing answer other than YES survives a
    // CUMBR18 of NO.
    if (Cumbr18Response.equalsIgnoreCase("NO") && Cumbr17Response.length() <= 0) {
      apData.setFieldValue("CommlUmbrellaLineBusiness.QuestionAnswer[QuestionCd='CUMBR17'].YesNoCd",
          "NO");
    }
  }

}
