package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload converter for the umbrella line: it rewrites underlying and prior policy data and the
 * insured's phone in place, and it never reads the step data.
 */
public class UMBRPUploadDataConverter implements IUploadDataConverter {

	// Constants
	private static final String PERSPOLICYOTHERORPRIORPOLICY = "PersPolicy.OtherOrPriorPolicy";
	private static final String OTHERORPRIORPOLICYUNDERLYANDHOME = "PersPolicy.OtherOrPriorPolicy[PolicyCd='Underly' && LOBCd='HOME']";

	/**
	 * This method updates the data collection of upload.
	 * @param apData
	 * @param stepData
	 */
	@Override
	public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {

		// BI/CSL cleanup runs first, so the later steps see at most one of the two coverages on
		// each policy.
		updateLiabilityOption(apData);
		updateUnderlyingHomeCoverageLimit(apData);
		updateApplicantPhoneNumber(apData);
		updateMissingLimitAppliesToCd(apData);
	}

	/**
	 * Moves the insured's day phone number to the home phone number when no home phone number is present.
	 * @param apData
	 */
	private void updateApplicantPhoneNumber(APDataCollection apData) {

		// A null default makes "not present" come back as null, which the null checks below rely
		// on.
		String dayPhone = apData.getFieldValue(
				"InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Communications.PhoneInfo[CommunicationUseCd='Day'].PhoneNumber",
				null);
		String homePhone = apData.getFieldValue(
				"InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Communications.PhoneInfo[CommunicationUseCd='Home'].PhoneNumber",
				null);
		
		// An existing home number is never overwritten. The day number is deleted only after it
		// has been copied, so the number is never lost.
		if (dayPhone != null && homePhone == null) {
			apData.setFieldValue(
					"InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Communications.PhoneInfo[CommunicationUseCd='Home'].PhoneNumber",
					dayPhone);
			apData.deleteElement(
					"InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Communications.PhoneInfo[CommunicationUseCd='Day'].PhoneNumber");
		}
	}

	/**
	 * Moves the DWELL limit of an underlying home policy to the PL limit when no PL limit is present.
	 * @param apData
	 */
	private void updateUnderlyingHomeCoverageLimit(APDataCollection apData) {

		// The count covers every OtherOrPriorPolicy, but the lookups below index into the filtered
		// Underly/HOME list, so an index past the filtered list only reads nulls and changes
		// nothing.
		int otherOrPriorPolicyCount = apData.getCount(PERSPOLICYOTHERORPRIORPOLICY);
		for (int i = 0; i < otherOrPriorPolicyCount; i++) {

			String personalLiabilityLimit = apData
					.getFieldValue(OTHERORPRIORPOLICYUNDERLYANDHOME + "[" + i + "].Coverage[CoverageCd='PL'].Limit.FormatInteger", null);

			String dwellLimit = apData
					.getFieldValue(OTHERORPRIORPOLICYUNDERLYANDHOME + "[" + i + "].Coverage[CoverageCd='DWELL'].Limit.FormatInteger", null);

			// A PL limit that already exists wins, and in that case the DWELL limit stays in
			// place.
			if (dwellLimit != null && personalLiabilityLimit == null) {
				 apData.setFieldValue(OTHERORPRIORPOLICYUNDERLYANDHOME + "[" + i + "].Coverage[CoverageCd='PL'].Limit.FormatInteger", dwellLimit);
				 apData.deleteElement(OTHERORPRIORPOLICYUNDERLYANDHOME + "[" + i + "].Coverage[CoverageCd='DWELL'].Limit.FormatInteger");
			}
		}
	}

	/**
	 * When a policy has both BI and CSL coverages, keeps the one that comes first and deletes the other.
	 * @param apData
	 */
	private void updateLiabilityOption(APDataCollection apData) {

		int otherOrPriorPolicyCount = apData.getCount(PERSPOLICYOTHERORPRIORPOLICY);

		for (int i = 0; i < otherOrPriorPolicyCount; i++) {

			int coverageCount = apData.getCount(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage");

			// Codes are kept in document order so that whichever of BI and CSL appears first
			// decides which one survives.
			List<String> coverageCdList = new ArrayList<String>();
			for (int j = 0; j < coverageCount; j++) {

				String coverageCd = apData.getFieldValue(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage[" + j + "].CoverageCd", null);
				coverageCdList.add(coverageCd);
			}

			// For example, if the codes are [CSL, UM, BI], CSL comes first, so the BI coverage is
			// deleted.
			if (coverageCdList.contains("BI") && coverageCdList.contains("CSL")) {
				if (coverageCdList.indexOf("BI") < coverageCdList.indexOf("CSL")) {
					apData.deleteElement(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage[CoverageCd='CSL']");
				} else {
					apData.deleteElement(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage[CoverageCd='BI']");
				}
			}
		}
	}

	/**
	 * Sets LimitAppliesToCd to 'PerAcc' on a CSL coverage of an underlying auto, boat or recreational vehicle policy when it is missing.
	 * @param apData
	 */
	private void updateMissingLimitAppliesToCd(APDataCollection apData)
	{
		int otherOrPriorPolicyCount = apData.getCount(PERSPOLICYOTHERORPRIORPOLICY);
		String defaultValue = null;
		for(int i =0; i < otherOrPriorPolicyCount; i++)
		{
			// Policy code and line of business are compared without regard to case, so 'Underly'
			// and 'UNDERLY' both match.
			String lobCd = apData.getFieldValue("PersPolicy.OtherOrPriorPolicy.LOBCd", i, defaultValue);
			String policyType = apData.getFieldValue("PersPolicy.OtherOrPriorPolicy.PolicyCd", i, defaultValue);
			if ("UNDERLY".equalsIgnoreCase(policyType) && ("AUTOP".equalsIgnoreCase(lobCd) || "BOAT".equalsIgnoreCase(lobCd) || "RECV".equalsIgnoreCase(lobCd))) {
				
				// Only the first coverage's code is read, so the default is applied only when CSL
				// is the first coverage of the policy.
				String coverageCd = apData.getFieldValue(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage.CoverageCd", defaultValue);
				
				String limitAppliesToCd = apData.getFieldValue(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage[CoverageCd='CSL'].Limit.LimitAppliesToCd", null);
				
				// An existing LimitAppliesToCd is kept. Only a missing one gets 'PerAcc'.
				if("CSL".equalsIgnoreCase(coverageCd) && limitAppliesToCd == null) {
					apData.setFieldValue(PERSPOLICYOTHERORPRIORPOLICY + "[" + i + "].Coverage[CoverageCd='CSL'].Limit.LimitAppliesToCd", "PerAcc");
				}
			}
		}
	}
}
