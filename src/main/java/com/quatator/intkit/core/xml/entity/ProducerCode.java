package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 * Producers are matched only on ProducerInfo.ContractNumber.
 */
public class ProducerCode extends XMLEntity {

    private static final String[] COMPARE_XPATHS =
        {"ProducerInfo.ContractNumber"};

    /**
     * Creates a ProducerCode object.
     *
     * @param parentPath The path up to and including the element for which producer codes are collected.
     * @param dataCollection The data containing a list of producer codes, rooted at parentPath.
     * @param ix Index into parent path.
     */
    public ProducerCode(ElementPathExpression parentPath, APDataCollection dataCollection, int[] ix) {
        super(parentPath, COMPARE_XPATHS, dataCollection, ix);
    }

	/* (non-Javadoc)
	 * @see com.quatator.intkit.core.xml.entity.XMLEntity#create(com.quatator.domXML.ElementPathExpression, com.quatator.domXML.APDataCollection, int[])
	 */
	@Override
	protected XMLEntity create(ElementPathExpression path,
			APDataCollection dataCollection, int[] ix) {
		return new ProducerCode(path, dataCollection, ix);
	}

}
