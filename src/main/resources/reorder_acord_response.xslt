<?xml version="1.0" encoding="UTF-8"?>
<!-- Puts the children of the import reply's message in ACORD order: the response date and the
     message status first, the remarks last; everything else is copied as it is. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="/ACORD/InsuranceSvcRs/*[not(self::RqUID)]">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates select="TransactionResponseDt"/>
      <xsl:apply-templates select="MsgStatus"/>
      <xsl:apply-templates select="*[not(self::TransactionResponseDt or self::MsgStatus or self::RemarkText)]"/>
      <xsl:apply-templates select="RemarkText"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
