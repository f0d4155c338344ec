<?xml version="1.0" encoding="UTF-8"?>
<!-- Removes what the policy system put into a workers' comp work item (policy number, term premium), so a copied or
     requoted item is quoted afresh. Found by PolicyRetriever.cleanServiceData as <LOB code>.cleanServiceData.xslt. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="CommlPolicy/PolicyNumber|WorkCompLineBusiness/CurrentTermAmt"/>
</xsl:stylesheet>
