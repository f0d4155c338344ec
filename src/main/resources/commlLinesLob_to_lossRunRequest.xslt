<?xml version="1.0" encoding="UTF-8"?>
<!-- The loss-run request of a commercial lines work item (LossHistoryDataPrefillProcessor): one Policy per prior
     policy (CommlPolicy/OtherOrPriorPolicy) whose losses are asked for. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>
  <xsl:template match="/*">
    <LossRunInqRq>
      <xsl:for-each select="CommlPolicy/OtherOrPriorPolicy[normalize-space(PolicyNumber) != '']">
        <Policy>
          <PolicyNumber><xsl:value-of select="normalize-space(PolicyNumber)"/></PolicyNumber>
        </Policy>
      </xsl:for-each>
    </LossRunInqRq>
  </xsl:template>
</xsl:stylesheet>
