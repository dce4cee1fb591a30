<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a scheduledsms_*.xml backup (messages/message with attributes) as a table -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" />
  <xsl:template match="/">
    <html>
      <head><title>Scheduled SMS</title></head>
      <body>
        <h2>Scheduled SMS</h2>
        <table border="1" cellpadding="4">
          <tr>
            <th>Time</th>
            <th>Recipients</th>
            <th>Numbers</th>
            <th>Message</th>
            <th>Repeat</th>
          </tr>
          <xsl:for-each select="messages/message">
            <tr>
              <td><xsl:value-of select="@readabletime" /></td>
              <td><xsl:value-of select="@recptdetail" /></td>
              <td><xsl:value-of select="@receipnist" /></td>
              <td><xsl:value-of select="@sms" /></td>
              <td><xsl:value-of select="@repeattext" /></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
