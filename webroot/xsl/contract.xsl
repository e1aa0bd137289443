<?xml version="1.0" encoding="UTF-8"?>
<!-- Полная карта договора: XML contract/ContractCard (contentType=html) страницей. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/data">
		<html>
			<head>
				<title>Договор <xsl:value-of select="contract/@title"/></title>
			</head>
			<body>
				<xsl:apply-templates select="contract"/>
				<xsl:apply-templates select="parameters[parameter]"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="contract">
		<h2>Договор <xsl:value-of select="@title"/></h2>
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><td>Код</td><td><xsl:value-of select="@cid"/></td></tr>
			<tr><td>Номер</td><td><xsl:value-of select="@title"/></td></tr>
			<tr><td>Комментарий</td><td><xsl:value-of select="@comment"/></td></tr>
			<tr><td>Период</td><td><xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></td></tr>
			<tr>
				<td>Лицо</td>
				<td>
					<xsl:choose>
						<xsl:when test="@fc = '1'">юридическое</xsl:when>
						<xsl:otherwise>физическое</xsl:otherwise>
					</xsl:choose>
				</td>
			</tr>
			<tr>
				<td>Режим баланса</td>
				<td>
					<xsl:choose>
						<xsl:when test="@mode = '1'">дебет</xsl:when>
						<xsl:otherwise>кредит</xsl:otherwise>
					</xsl:choose>
				</td>
			</tr>
			<tr><td>Лимит</td><td><xsl:value-of select="@limit"/></td></tr>
			<tr><td>Остаток</td><td><xsl:value-of select="@balance_rest"/></td></tr>
			<tr><td>Статус</td><td><xsl:value-of select="@status"/> с <xsl:value-of select="@status_date"/></td></tr>
			<tr><td>Карта на</td><td><xsl:value-of select="@time"/></td></tr>
		</table>
	</xsl:template>

	<xsl:template match="parameters">
		<h3>Параметры</h3>
		<table border="1" cellspacing="0" cellpadding="3">
			<xsl:for-each select="parameter">
				<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
