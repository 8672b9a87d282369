<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a change log document (change-log / change-set / comment/line, change, property) into
     an HTML page listing each change set with its comment and changed files. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/change-log">
    <html>
      <head>
        <title>Change Log</title>
        <style type="text/css">
          body { font-family: sans-serif; font-size: 10pt; }
          table { border-collapse: collapse; width: 100%; margin-bottom: 1em; }
          th { background: #dde4ee; text-align: left; padding: 3px; }
          td { border-top: 1px solid #ccc; padding: 3px; vertical-align: top; }
          .comment { white-space: pre-wrap; }
        </style>
      </head>
      <body>
        <h1>Change Log</h1>
        <p><xsl:value-of select="count(change-set)"/> change set(s)</p>
        <xsl:apply-templates select="change-set"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="change-set">
    <table>
      <tr>
        <th>
          <xsl:if test="@id"><xsl:value-of select="@id"/> - </xsl:if>
          <xsl:value-of select="@user"/>
          <xsl:if test="@date"> - <xsl:value-of select="@date"/></xsl:if>
          <xsl:if test="@module"> - <xsl:value-of select="@module"/></xsl:if>
          <xsl:if test="@branch"> (<xsl:value-of select="@branch"/>)</xsl:if>
        </th>
      </tr>
      <tr>
        <td class="comment">
          <xsl:for-each select="comment/line">
            <xsl:value-of select="."/>
            <xsl:if test="position() != last()"><br/></xsl:if>
          </xsl:for-each>
        </td>
      </tr>
      <xsl:for-each select="change">
        <tr>
          <td>
            <xsl:value-of select="@type"/>
            <xsl:text> </xsl:text>
            <xsl:value-of select="@path"/>
            <xsl:if test="@revision"> (<xsl:value-of select="@revision"/>)</xsl:if>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
