/*
 * Parses an XML string with the platform DOM parser and wraps its root element. Child elements are
 * wrapped on demand, and text is read trimmed as a string, a string with a default, or a boolean.
 */
package com.garvitor.common.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a parsed XML document.
 */
public class XmlWrapper {

    private final Element element;

    /**
     * The text is encoded as UTF-8 before parsing, and parse errors propagate as exceptions.
     */
    public XmlWrapper(String xml) throws Exception {
        this(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    private XmlWrapper(Element element) {
        this.element = element;
    }

    /**
     * The first child element of that name, or null.
     */
    public XmlWrapper getChild(String name) {
        // Scans direct children only, not deeper descendants, and skips text and comment nodes.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return new XmlWrapper((Element) child);
            }
        }
        return null;
    }

    public String getStringValue() {
        // getTextContent joins the text of all descendants, not just this element's own text.
        return element.getTextContent().trim();
    }

    public String getStringValue(String def) {
        String value = getStringValue();
        // Whitespace-only text trims to empty and so yields def.
        return value.isEmpty() ? def : value;
    }

    public boolean getBoolValue() {
        // Only "true", in any letter case, gives true; "1" or "yes" give false.
        return Boolean.parseBoolean(getStringValue());
    }
}
