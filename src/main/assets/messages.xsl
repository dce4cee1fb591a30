<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows an allmessage_*.xml backup (messages/message with attributes) as a table -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" />
  <xsl:template match="/">
    <html>
      <head><title>Messages</title></head>
      <body>
        <h2>Messages</h2>
        <table border="1" cellpadding="4">
          <tr>
            <th>Time</th>
            <th>Type</th>
            <th>Address</th>
            <th>Contact</th>
            <th>Message</th>
            <th>Read</th>
          </tr>
          <xsl:for-each select="messages/message">
            <tr>
              <td><xsl:value-of select="@readabletime" /></td>
              <td><xsl:value-of select="@type" /></td>
              <td><xsl:value-of select="@address" /></td>
              <td><xsl:value-of select="@number" /></td>
              <td><xsl:value-of select="@body" /></td>
              <td><xsl:value-of select="@read" /></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
