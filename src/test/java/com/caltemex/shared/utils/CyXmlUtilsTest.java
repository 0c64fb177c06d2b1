/*
 * Checks that the SAX and DOM parsers from CyXmlUtils read a document declaring an external entity
 * without bringing in the referenced file's text. It also checks that addWhitespace indents
 * compact markup.
 */
package com.caltemex.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class CyXmlUtilsTest
{
    @Test
    void parsersRefuseExternalEntities(@TempDir Path dir) throws Exception
    {
        // The entity points at this temporary file, and its text must reach neither the handler
        // nor the document.
        final Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
        final String xml = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY ext SYSTEM \""
            + secret.toUri() + "\">]><r a=\"1\">&ext;<c/></r>";

        final StringBuilder text = new StringBuilder();
        final StringBuilder elements = new StringBuilder();
        // The handler records each element name followed by its a attribute when present, and all
        // character data separately.
        CyXmlUtils.createSAXParser(null, false).parse(CyStreamUtils.createInputSource(xml), new DefaultHandler()
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
            {
                elements.append(qName).append(attributes.getValue("a") == null ? "" : attributes.getValue("a"));
            }

            @Override
            public void characters(char[] ch, int start, int length)
            {
                text.append(ch, start, length);
            }
        });
        // r1c shows both elements were still parsed: r with a=1, then c.
        assertEquals("r1c", elements.toString());
        assertFalse(text.toString().contains("SECRET"));

        final Document doc = CyXmlUtils.createDOMBuilder(null).parse(CyStreamUtils.createInputSource(xml));
        assertEquals("r", doc.getDocumentElement().getNodeName());
        assertFalse(doc.getDocumentElement().getTextContent().contains("SECRET"));
    }

    @Test
    void addWhitespaceIndentsADocument() throws Exception
    {
        final String pretty = CyXmlUtils.addWhitespace("<a><b>x</b><c/></a>");
        // Children are indented two spaces after the platform line separator, and the output is
        // passed as the failure message.
        assertTrue(pretty.contains("<a>" + System.lineSeparator() + "  <b>x</b>"), pretty);
        assertTrue(pretty.contains(System.lineSeparator() + "  <c/>"), pretty);
    }
}
