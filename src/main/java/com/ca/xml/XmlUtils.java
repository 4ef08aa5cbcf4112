package com.ca.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtils {
	
	public static List<Attr> GetPropagatedAttributes(Element elem)
    {
        Node xmlNode = elem;
        Boolean flag = true;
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

            Element committedCheckElement = xmlElement;
            if (!IsCommittedNamespace(committedCheckElement, committedCheckElement.getPrefix(), xmlElement.getNamespaceURI()))
            {
                Element redundantCheckElement = xmlElement;
                if (!IsRedundantNamespace(redundantCheckElement, redundantCheckElement.getPrefix(), xmlElement.getNamespaceURI()))
                {
                	System.out.println(xmlElement.getPrefix());
                    String name = (xmlElement.getPrefix() != null && xmlElement.getPrefix().length() > 0) ? "xmlns:" + xmlElement.getPrefix() : "xmlns";
                    Attr xmlAttribute = elem.getOwnerDocument().createAttribute(name);
                    xmlAttribute.setValue(xmlElement.getNamespaceURI());
                    canonicalXmlNodeList.add(xmlAttribute);
                }
            }

            if (xmlElement.hasAttributes())
            {         
            	NamedNodeMap nodeMap = xmlElement.getAttributes();
            
                for (int i = 0; i < nodeMap.getLength(); i++){
                	Node attr = nodeMap.item(i);
                	System.out.println(attr.getNodeName() + " = \"" + attr.getNodeValue() + "\"");
                    
                    Attr xmlAttribute2 = (Attr) attr;
                    
                    System.out.println(xmlAttribute2.getName() + " = \"" + xmlAttribute2.getValue() + "\"");
                    
                    System.out.println(xmlAttribute2.getLocalName());
                    System.err.println(xmlAttribute2.getNamespaceURI());
                    System.err.println(xmlAttribute2.getPrefix());
                    
                    
                	//Add default namespace declaration if absent
                    if (flag && "xmlns".equals(xmlAttribute2.getLocalName()))
                    {
                        Attr xmlAttribute3 = elem.getOwnerDocument().createAttribute("xmlns");
                        xmlAttribute3.setValue(xmlAttribute2.getValue());
                        canonicalXmlNodeList.add(xmlAttribute3);
                        flag = false;
                    } else if ("xmlns".equals(xmlAttribute2.getPrefix()) || "xml".equals(xmlAttribute2.getPrefix())) {
                    	canonicalXmlNodeList.add(xmlAttribute2);
                    } //Add the xmlns attribute if the xml attribute's prefix is currently not declared
                    else if (xmlAttribute2.getNamespaceURI() != null && xmlAttribute2.getNamespaceURI().length() > 0 && !IsCommittedNamespace(xmlElement, xmlAttribute2.getPrefix(), xmlAttribute2.getNamespaceURI()) && !IsRedundantNamespace(xmlElement, xmlAttribute2.getPrefix(), xmlAttribute2.getNamespaceURI()))
                    {
                        String name2 = (xmlAttribute2.getPrefix() != null && xmlAttribute2.getPrefix().length() > 0) ? "xmlns:" + xmlAttribute2.getPrefix() : "xmlns";
                        Attr xmlAttribute4 = elem.getOwnerDocument().createAttribute(name2);
                        xmlAttribute4.setValue(xmlAttribute2.getNamespaceURI());
                        canonicalXmlNodeList.add(xmlAttribute4);
                    }
                    
                }
            }
            xmlNode = xmlNode.getParentNode();
        
        }
        return canonicalXmlNodeList;
    }

	static Boolean IsCommittedNamespace(Element element, String prefix, String value)
    {
        if (element == null) {
            return false;
        }

        String name = (prefix != null && prefix.length() > 0) ? "xmlns:" + prefix : "xmlns";
        return element.hasAttribute(name) && element.getAttribute(name).equals(value);
    }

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
        return IsCommittedNamespace(element, prefix, value) || Objects.equals(element.getPrefix(), prefix) && Objects.equals(element.getNamespaceURI(), value);
    }

    static void AddNamespaces(Element elem, List<Attr> namespaces)
    {
    	if(namespaces != null) {
	        for (Attr xmlNode : namespaces)
	        {
	            String text = xmlNode.getName();
	            if (text != null && !elem.hasAttribute(text) && (!text.equals("xmlns") || (elem.getPrefix() != null && elem.getPrefix().length() != 0)))
	            {
	                Attr xmlAttribute = elem.getOwnerDocument().createAttribute(text);
	                xmlAttribute.setValue(xmlNode.getValue());
	                elem.setAttributeNode(xmlAttribute);
	            }
	        }
    	}
    }
    
    public static Element AddNamespacesElement(Element elem, List<Attr> namespaces)
    {
    	if(namespaces != null) {
	        for (Attr xmlNode : namespaces)
	        {
	            String text = xmlNode.getName();
	            if (text != null && !elem.hasAttribute(text) && (!text.equals("xmlns") || (elem.getPrefix() != null && elem.getPrefix().length() != 0)))
	            {
	                Attr xmlAttribute = elem.getOwnerDocument().createAttribute(text);
	                xmlAttribute.setValue(xmlNode.getValue());
	                elem.setAttributeNode(xmlAttribute);
	            }
	        }
    	}
    	
    	return elem;
    }
}
