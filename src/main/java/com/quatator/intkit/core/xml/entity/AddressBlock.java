package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.service.text.HashCodeCalculator;

/**
 * Two entities are equal when they have the same street, city, state and postal code values. The
 * values are stored under their last element name only, such as Addr1 or City.
 */
public class AddressBlock extends XMLEntity {

    private static final String[] COMPARE_XPATHS =
        {"Addr.Addr1", "Addr.Addr2", "Addr.City", "Addr.StateProvCd", "Addr.PostalCode"};

    /**
     * Creates an object to facilitate entity comparison.
     *
     * @param path The path to this element's parent.
     * @param dataCollection The data collection.
     * @param ix Index into the parent path.
     */
    public AddressBlock(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        super(path, COMPARE_XPATHS, dataCollection, ix);
    }

	/* (non-Javadoc)
	 * @see com.quatator.intkit.core.xml.entity.XMLEntity#create(com.quatator.domXML.ElementPathExpression, com.quatator.domXML.APDataCollection, int[])
	 */
	@Override
	protected XMLEntity create(ElementPathExpression path,
			APDataCollection dataCollection, int[] ix) {
		return new AddressBlock(path, dataCollection, ix);
	}

	@Override
	public boolean equals(Object anObject) {
		// The check uses exact class equality rather than instanceof, so a Location never equals a
		// plain AddressBlock even when the addresses match.
		if ((anObject == null) || !anObject.getClass().equals(this.getClass())) {
			return false;
		}
		return super.equals(anObject);
	}

	@Override
	public int hashCode() {
		// Adding the class hash keeps hashCode consistent with the class-sensitive equals.
		return super.hashCode() + HashCodeCalculator.calculate(new Object[]{this.getClass()});
	}
    
}
