/*
 * Gathers namespace declarations from an element and its ancestors and copies them onto an
 * element. GetPropagatedAttributes walks upward and returns xmlns attributes innermost first.
 * AddNamespacesElement skips names the target already has, so the nearest declaration of each
 * prefix wins. The three checks decide whether a binding of a prefix to a URI is already declared
 * on an element or above it.
 */
package com.ca.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtils {
	
	/**
	 * The walk climbs through parents until it reaches null, passing over non-element nodes such
	 * as the Document. For each element, a declaration for its own prefix and URI is added first
	 * when neither the element nor an ancestor binds them; its attributes are scanned after that.
	 */
	public static List<Attr> GetPropagatedAttributes(Element elem)
    {
        Node xmlNode = elem;
        // Only the first default xmlns found is copied; it is the innermost, because the walk goes
        // upward.
        boolean defaultNamespaceAbsent = true;
        List<Attr> canonicalXmlNodeList = new ArrayList<Attr>();
        while (xmlNode != null)
        {
        	Element xmlElement = null;
        	
        	if(xmlNode.getNodeType() == Node.ELEMENT_NODE)
        	{
        		xmlElement = (Element)xmlNode;
        	}
        	
            if (xmlElement == null)
            {
                xmlNode = xmlNode.getParentNode();
                continue;
            }

            if (!IsCommittedNamespace(xmlElement, xmlElement.getPrefix(), xmlElement.getNamespaceURI()))
            {
                if (!IsRedundantNamespace(xmlElement, xmlElement.getPrefix(), xmlElement.getNamespaceURI()))
                {
                	System.out.println(xmlElement.getPrefix());
                    String name = (xmlElement.getPrefix() != null && xmlElement.getPrefix().length() > 0) ? "xmlns:" + xmlElement.getPrefix() : "xmlns";
                    // An unprefixed element gives "xmlns", and prefix "ds" gives "xmlns:ds"; the
                    // new attribute is created by the document but attached to no element.
                    Attr declaration = elem.getOwnerDocument().createAttribute(name);
                    declaration.setValue(xmlElement.getNamespaceURI());
                    canonicalXmlNodeList.add(declaration);
                }
            }

            if (xmlElement.hasAttributes())
            {         
            	NamedNodeMap nodeMap = xmlElement.getAttributes();
            
                for (int i = 0; i < nodeMap.getLength(); i++){
                	Attr attribute = (Attr) nodeMap.item(i);
                	System.out.println(attribute.getNodeName() + " = \"" + attribute.getNodeValue() + "\"");
                    
                    System.out.println(attribute.getName() + " = \"" + attribute.getValue() + "\"");
                    
                    System.out.println(attribute.getLocalName());
                    System.err.println(attribute.getNamespaceURI());
                    System.err.println(attribute.getPrefix());
                    
                    
                	//Add default namespace declaration if absent
                    if (defaultNamespaceAbsent && "xmlns".equals(attribute.getLocalName()))
                    {
                        Attr declaration = elem.getOwnerDocument().createAttribute("xmlns");
                        declaration.setValue(attribute.getValue());
                        canonicalXmlNodeList.add(declaration);
                        defaultNamespaceAbsent = false;
                    } else if ("xmlns".equals(attribute.getPrefix()) || "xml".equals(attribute.getPrefix())) {
                    	// xmlns:p declarations and xml: attributes are added as the original nodes
                    	// at every level, so one name can repeat; AddNamespacesElement keeps only
                    	// the first.
                    	canonicalXmlNodeList.add(attribute);
                    } //Add the xmlns attribute if the xml attribute's prefix is currently not declared
                    else if (attribute.getNamespaceURI() != null && attribute.getNamespaceURI().length() > 0 && !IsCommittedNamespace(xmlElement, attribute.getPrefix(), attribute.getNamespaceURI()) && !IsRedundantNamespace(xmlElement, attribute.getPrefix(), attribute.getNamespaceURI()))
                    {
                        String name = (attribute.getPrefix() != null && attribute.getPrefix().length() > 0) ? "xmlns:" + attribute.getPrefix() : "xmlns";
                        Attr declaration = elem.getOwnerDocument().createAttribute(name);
                        declaration.setValue(attribute.getNamespaceURI());
                        canonicalXmlNodeList.add(declaration);
                    }
                    
                }
            }
            xmlNode = xmlNode.getParentNode();
        
        }
        return canonicalXmlNodeList;
    }

	/**
	 * True only when the element itself has xmlns or xmlns:prefix with exactly this URI; a null or
	 * empty prefix means xmlns.
	 */
	static Boolean IsCommittedNamespace(Element element, String prefix, String value)
    {
        if (element == null) {
            return false;
        }

        String name = (prefix != null && prefix.length() > 0) ? "xmlns:" + prefix : "xmlns";
        return element.hasAttribute(name) && element.getAttribute(name).equals(value);
    }

    /**
     * Checks ancestors only, returning true at the first one that declares the binding or is
     * itself in that prefix and URI.
     */
    static Boolean IsRedundantNamespace(Element element, String prefix, String value)
    {
        if (element == null)
            return false;

        Node parentNode = element.getParentNode();
        while (parentNode != null)
        {
        	if(parentNode.getNodeType() == Node.ELEMENT_NODE)
        	{	
        		Element xmlElement = (Element)parentNode;
                if (HasNamespace(xmlElement, prefix, value))
                {
                    return true;
                }                
            }
        	parentNode = parentNode.getParentNode();
        }
        return false;
    }

    static Boolean HasNamespace(Element element, String prefix, String value)
    {
        // && binds tighter than ||; Objects.equals lets two null prefixes match.
        return IsCommittedNamespace(element, prefix, value) || Objects.equals(element.getPrefix(), prefix) && Objects.equals(element.getNamespaceURI(), value);
    }

    static void AddNamespaces(Element elem, List<Attr> namespaces)
    {
    	AddNamespacesElement(elem, namespaces);
    }
    
    /**
     * A plain "xmlns" is copied only onto an element with a non-empty prefix; every other value
     * goes into a new attribute.
     */
    public static Element AddNamespacesElement(Element elem, List<Attr> namespaces)
    {
    	if(namespaces != null) {
	        for (Attr declaration : namespaces)
	        {
	            String name = declaration.getName();
	            if (name != null && !elem.hasAttribute(name) && (!name.equals("xmlns") || (elem.getPrefix() != null && elem.getPrefix().length() != 0)))
	            {
	                Attr copy = elem.getOwnerDocument().createAttribute(name);
	                copy.setValue(declaration.getValue());
	                elem.setAttributeNode(copy);
	            }
	        }
    	}
    	
    	return elem;
    }
}
