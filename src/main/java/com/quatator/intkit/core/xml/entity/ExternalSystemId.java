package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;

/**
 * Equality is based on both the external account id alias path and ItemIdInfo.SystemId. Both must
 * match for two entities to be equal.
 */
public class ExternalSystemId  extends XMLEntity {
    
    private static final String[] COMPARE_XPATHS =
        {IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID.getAliasElementPath(), "ItemIdInfo.SystemId"};

    /**
     * Constructor.
     * @param parentPath The path up to and including the element for which ids are collected.
     * @param dataCollection The data containing a list of items, rooted at parentPath.
     * @param ix Index into parent path.
     */
    public ExternalSystemId(ElementPathExpression parentPath, APDataCollection dataCollection, int[] ix) {
        super(parentPath, COMPARE_XPATHS, dataCollection, ix);
    }


    /* (non-Javadoc)
     * @see com.quatator.intkit.core.xml.entity.XMLEntity#create(com.quatator.domXML.ElementPathExpression, com.quatator.domXML.APDataCollection, int[])
     */
    @Override
    protected XMLEntity create(ElementPathExpression path,
            APDataCollection dataCollection, int[] ix) {
        return new ExternalSystemId(path, dataCollection, ix);
    }

}
