<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a deliveredsms_*.xml backup (messages/message with attributes) as a table -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" />
  <xsl:template match="/">
    <html>
      <head><title>Delivery log</title></head>
      <body>
        <h2>Delivery log</h2>
        <table border="1" cellpadding="4">
          <tr>
            <th>Time</th>
            <th>Recipient</th>
            <th>Message</th>
            <th>Sent</th>
            <th>Delivered</th>
          </tr>
          <xsl:for-each select="messages/message">
            <tr>
              <td><xsl:value-of select="@readabletime" /></td>
              <td><xsl:value-of select="@receipnist" /></td>
              <td><xsl:value-of select="@sms" /></td>
              <td><xsl:value-of select="@issent" /></td>
              <td><xsl:value-of select="@isdelivered" /></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
