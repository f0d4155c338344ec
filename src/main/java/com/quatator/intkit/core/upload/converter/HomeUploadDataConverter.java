/*
 * Fills gaps in each home property schedule before import, using the schedule's own values or
 * those of the schedule its PropSummaryRef points to. For each schedule index, a missing SPP limit
 * is taken from the item's own value amount, and a missing valuation type comes from the
 * referenced schedule. The referenced schedule's limit is used only when both the limit and the
 * own amount are missing. Nothing is overwritten: each write needs its target to have read as
 * null.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

public class HomeUploadDataConverter implements IUploadDataConverter {

  /**
   * The bracket is left open so each use appends the schedule index and the closing bracket; for
   * example, index 2 gives HomeLineBusiness.PropertySchedule[2].
   */
  private static final String HOMELINEBUSINESSPROPERTYSCHEDULE = "HomeLineBusiness.PropertySchedule[";

  public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
    updatePropertySchedule(apData);
  }



  private void updatePropertySchedule(APDataCollection apData) {
    int propertyScheduleCount = apData.getCount("HomeLineBusiness.PropertySchedule");
    for (int i = 0; i < propertyScheduleCount; i++) {
      String refId = apData.getFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i + "].@PropSummaryRef", null);

      String limitVal = apData.getFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i
          + "].Coverage[CoverageCd='SPP'].Limit.FormatInteger", null);

      // The item's own amount takes precedence: the referenced-schedule fallback below applies
      // only when neither a limit nor an own amount was present.
      String amtval = apData.getFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i + "].ItemValueAmt.Amt", null);
      // Example: with no limit and an ItemValueAmt of 5000, the SPP limit becomes 5000. The local
      // limitVal stays null, but amtval being non-null keeps the fallback further down from
      // firing.
      if (limitVal == null && amtval != null)
        apData.setFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i + "].Coverage[CoverageCd='SPP'].Limit.FormatInteger",
            amtval);

      String valuationTypeCd = apData.getFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i + "].ValuationTypeCd", null);

      String valuationTypeCdVal = apData.getFieldValue("HomeLineBusiness.PropertySchedule[@id='" + refId
          + "'].ValuationTypeCd", null);

      if (valuationTypeCd == null && valuationTypeCdVal != null)
        apData.setFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i + "].ValuationTypeCd", valuationTypeCdVal);

      // Fall back to the limit of the referenced property schedule
      String limitValFrmPropSchdl = apData.getFieldValue("HomeLineBusiness.PropertySchedule[@id='" + refId
          + "'].Coverage[CoverageCd='SPP'].Limit.FormatInteger", null);
      if (limitVal == null && amtval == null && limitValFrmPropSchdl != null)
        apData.setFieldValue(HOMELINEBUSINESSPROPERTYSCHEDULE + i
            + "].Coverage[CoverageCd='SPP'].Limit.FormatInteger", limitValFrmPropSchdl);
    }


  }
}
