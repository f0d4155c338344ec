package com.quatator.intkit.job;

import com.quatator.service.v100.job.SubmissionAPI;
import com.quatator.service.v100.product.ProductCode;

/**
 * The values SubmissionConnectorManager sends with a submission call: the kind of call (from the
 * connector's custom parameter submissiontype), the account number, producer code and product code.
 */
public class SubmissionParameters {

	/**
	 * All fields are null until set, and nothing in this class checks them.
	 */
	private SubmissionAPI.Type type;

	private String accountNumber;

	private String producerCode;

	private ProductCode productCode;

	/**
	 * @return the kind of submission call
	 */
	public SubmissionAPI.Type getType() {
		return type;
	}

	/**
	 * @param type the kind of submission call
	 */
	public void setType(SubmissionAPI.Type type) {
		this.type = type;
	}

	/**
	 * @return the related account's number, "" when no account is used
	 */
	public String getAccountNumber() {
		// This returns the value as set. The "" for no account comes from whoever fills this
		// object, and the value is null if the setter was never called.
		return accountNumber;
	}

	/**
	 * @param accountNumber the related account's number
	 */
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * @return the producer code
	 */
	public String getProducerCode() {
		return producerCode;
	}

	/**
	 * @param producerCode the producer code
	 */
	public void setProducerCode(String producerCode) {
		this.producerCode = producerCode;
	}

	/**
	 * @return the product code of the work item's line of business
	 */
	public ProductCode getProductCode() {
		// This is null until setProductCode is called.
		return productCode;
	}

	/**
	 * @param productCode the product code of the work item's line of business
	 */
	public void setProductCode(ProductCode productCode) {
		this.productCode = productCode;
	}
}
