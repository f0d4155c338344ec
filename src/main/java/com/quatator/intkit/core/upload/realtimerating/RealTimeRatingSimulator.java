package com.quatator.intkit.core.upload.realtimerating;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.data.DataManager;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.Index;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionBasedValidationResultFilter;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.upload.UploadMessageMapper;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.commons.fileupload.util.Streams;

/**
 * Simulator of real time rating required to support additional scenarios with policy amounts
 * 
 * 
 */
public class RealTimeRatingSimulator extends ConnectorManager {

	/**
	 * Message category used for all messages added by this connector
	 */
	private static final String RATING = "rating";

	private static final String CURRENT_TERM_AMT = ".CurrentTermAmt.Amt";

	/**
	 * Validation is always judged by QUICK_QUOTE rules. For other transaction types the filter
	 * pairs the QQ transaction with the actual one. If the LOB has no QQ transaction, no filter is
	 * set and every rule counts.
	 */
	@Override
	protected void establishValidationResultFilter(final TransactionValidationReport tvr) {
		// We need to be in the context of the QQ transaction. The quick upload
		// could be of policy, quote or renewal and we don't really care...we
		// need to run the QQ validation rules.
		Transaction fullappTransaction = tvr.getSourceDataContainer()
				.getTransaction();
		if (!"QUICK_QUOTE".equals(fullappTransaction.getType())) {
			Transaction qqTransaction = TransactionDefinitionManager
					.getTransaction(fullappTransaction.getLobCode(),
							"QUICK_QUOTE");
			if (qqTransaction != null) {
				tvr.setValidationResultFilter(new TransactionBasedValidationResultFilter(
						qqTransaction, fullappTransaction));
			}
		}
	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.connector.impl.ConnectorManager#execute(com.quatator.connector.ConnectorDataBundle)
	 */
	@Override
	public Outcome execute(ConnectorDataBundle dataBundle)
			throws APException {
		final UploadMessageMapper uploadMessageMapper = UploadMessageMapper
				.create(null, this);

		// VALIDATION STEP
		TransactionValidationReport tvr = runTransactionValidation(dataBundle);
		// The correction report carries its own validation report, which replaces the original so
		// that later checks see the corrected data.
		TransactionCorrectionReport tcr = runDataCorrections(dataBundle, tvr,
				true);
		tvr = tcr.getTransactionValidationReport();

		// Before beginning the rating step, we want to establish a filter to
		// exclude validation issues that are unrelated to the data used for
		// rating. For example, we exclude firstname/lastname errors, since the
		// data is not passed to rating.
		establishValidationResultFilter(tvr);
		// Any remaining issue becomes an error message under the rating category, and the method
		// returns before it changes the data, so a failed rating leaves no amounts in place.
		if (!tvr.isClean()) {
			// map the data elements validation report into a validation report
			// for this connector
			for (final ValidationResult result : tvr
					.getEntireDetailValidationResultSet(false)) {
				final String msg = uploadMessageMapper.getNormalizeMessage(
						result, tvr);
				getMessageMap().addMessage(
						"error",
						RATING, null, msg);
			}
			return null;
		}
		// Remove the filter before updating the data
		tvr.setValidationResultFilter(null);
		DataManager dataManager = dataBundle.getDataManager();
		APDataCollection apData = dataManager.getAPDataCollection();
		// Set some policy level transaction amount to something for demo
		// purposes.
		PolicyType typeFinder = new PolicyType(apData);
		String path = typeFinder.getPolicyAggregateElementPath();
		// The policy-level term amount is always set to the fixed value 9999, whatever the
		// coverage rates add up to.
		apData.setFieldValue(path + CURRENT_TERM_AMT, "9999");

		// Set rates
		populateRates(apData);

		// Add information messages to the message map
		getMessageMap().addMessage(
				"info", RATING, null,
				"Test INFO message");
		// Add warning messages to the message map
		getMessageMap().addMessage(
				"warning", RATING, null,
				"Test WARNING message");

		// Attach file for display in rating dialog box
		try {
			// The attachment is optional. When the file is absent nothing is attached, and an IO
			// failure is only logged, so rating still succeeds.
			File cacheFile = new File(
					AppProperties.getContextPath()
							+ "/WEB-INF/shared/pdf/forms/",
					"AP_WORKITEM_ASSISTANT_COMMENTS.pdf");

			if (cacheFile.exists()) {
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();
				// The third argument closes both streams after the copy. The size returned is the
				// byte count recorded on the attachment.
				long size = Streams.copy(new FileInputStream(cacheFile),
						outstream, true);
				SecureFileAttachmentInfo attachment = new SecureFileAttachmentInfo(
						null, cacheFile.getPath(),
						"AP_WORKITEM_ASSISTANT_COMMENTS.pdf", size,
						"application/pdf");
				dataBundle.addAttachment(attachment);
			}

		} catch (IOException ex) {
			// Log and ignore. This isn't worth failing the upload.
			ExceptionLogger.log(ex, getClass(), "execute");
		}
		// A null outcome is returned on both the success path and the validation-failure path, so
		// callers must read the message map to know which one happened.
		return null;
	}

	@Override
	public boolean postProcess(ConnectorDataBundle dataBundle) {
		return true;
	}

	/**
	 * Every Coverage and CommlCoverage node gets a random current term amount. Any exception is
	 * logged and swallowed, so some coverages may be left unrated.
	 */
	protected void populateRates(APDataCollection apData) {
		try {
			List<Aggregate> coverages = apData.selectNodes("//Coverage");
			coverages.addAll(apData.selectNodes("//CommlCoverage"));
			for (Aggregate cov : coverages) {
				Random r = new Random();
				// nextInt(950) yields 0 to 949, so each rate falls between 50 and 999 inclusive.
				int rate = r.nextInt(950) + 50;

				// The index supplies the id array needed to address this particular coverage
				// instance when there are repeated elements.
				Index index = cov.computeIndex(apData);
				apData.setFieldValue(index.getElementPath() + CURRENT_TERM_AMT,
						index.getIdArray(), rate + "");
			}
		} catch (Exception ex) {
			ExceptionLogger.log(ex, getClass(), "populateRates");
		}

	}

}
