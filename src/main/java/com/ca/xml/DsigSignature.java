/*
 * Builds an enveloped XML-DSig signature in two phases around an outside signer. HashFile
 * normalizes and parses the input, digests either the whole document or one element, and inserts a
 * Signature template whose SignatureValue is empty. It returns the digest of the canonical
 * SignedInfo, which is the value to be signed. Between the two calls, state lives in a temp
 * subfolder: the prepared XML and the reference digest are saved under names derived from the
 * Base64 of that hash. PackageFile must later get the same Base64 hash and the signature value; it
 * fills the matching SignatureValue, returns the signed bytes and deletes the temp files.
 */
package com.ca.xml;

import com.ca.signer.HashSignerException;
import com.ca.utils.Base64;
import com.ca.utils.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static and the class holds no instance state; calls share data only through the
 * DOM objects passed in and the files in the temp subfolder.
 */
public class DsigSignature {

    /**
     * Default namespace written as a plain xmlns attribute on Signature, SignedInfo's own copy of
     * it, because the DOM here is built without namespace awareness.
     */
    private static final String XMLNS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Digest and signature method URIs come in SHA-1 and SHA-256 pairs; each method that takes
     * hashAlgorithm picks the SHA-256 form only when that argument equals "sha256" ignoring case,
     * and the SHA-1 form otherwise, including for null.
     */
    private static final String DIGEST_ALGORITHM_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
    private static final String SIGNING_ALGORITHM_RSAWithSHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final String DIGEST_ALGORITHM_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
    private static final String SIGNING_ALGORITHM_RSAWithSHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    /**
     * Inclusive Canonical XML 1.0 without comments, used both as the declared
     * CanonicalizationMethod and as the canonicalizer for every digest computed here, so the
     * declared method matches the bytes actually hashed.
     */
    private static final String CANON_ALGORITHM = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    /**
     * Enveloped-signature transform: the Signature sits inside the data it references, and the
     * reference digest in HashFile is taken before the Signature is inserted, which matches what
     * this transform removes.
     */
    private static final String TRANSFORM_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
    /**
     * Name of the subfolder under java.io.tmpdir that holds the prepared XML and digest files
     * between HashFile and PackageFile.
     */
    private static final String SIGNSERVER_HASH = "SIGNSERVER_HASH";
    /**
     * Identity stylesheet: the template copies every attribute and node unchanged, strip-space
     * drops whitespace-only text between elements, and the output omits the XML declaration.
     */
    private static final String XSL_TRANSFORMATION =  "<xsl:stylesheet version=\"1.0\" \n"+
"   xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"+
"\n"+
"<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>\n"+
"\n"+
"  <xsl:strip-space elements=\"*\"/>\n"+
"\n"+
"  <xsl:template match=\"@*|node()\">\n"+
"   <xsl:copy>\n"+
"    <xsl:apply-templates select=\"@*|node()\"/>\n"+
"   </xsl:copy>\n"+
"  </xsl:template>\n"+
"\n"+
"</xsl:stylesheet>";
 
    /**
     * Returns a new Document whose single child is the Signature element, so callers reach the
     * element through getFirstChild. It returns null on parser, DOM or certificate errors, after
     * printing the exception.
     */
    public static Node CreateSignature(String base64Digest, String base64SignatureValue, String base64Cert, String rsaKeyValue, String signatureId, String referenceUri, String signingTime, String hashAlgorithm) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document xdoc = dbf.newDocumentBuilder().newDocument();
            Element signature = xdoc.createElement("Signature");
            xdoc.appendChild(signature);
            // With a null signatureId the Signature gets no Id attribute, and the SigningTime
            // property below also gets no Target.
            if (signatureId != null){
                Attr attr = xdoc.createAttribute("Id");
                attr.setValue(signatureId);
                signature.setAttributeNode(attr);
            }

            Attr attSignature = xdoc.createAttribute("xmlns"); //Signature
            attSignature.setValue(XMLNS);

            signature.setAttributeNode(attSignature);

            Element signedInfo = xdoc.createElement("SignedInfo");
            signature.appendChild(signedInfo);
            // SignedInfo repeats the namespace attribute because GetHash serializes SignedInfo on
            // its own; this attribute keeps the default namespace on that detached copy.
            Attr attrSignedInfo = xdoc.createAttribute("xmlns");
            attrSignedInfo.setValue(XMLNS);
            signedInfo.setAttributeNode(attrSignedInfo);

            Element CanonicalizationMethod = xdoc.createElement("CanonicalizationMethod");
            signedInfo.appendChild(CanonicalizationMethod);
            Attr attrCanon = xdoc.createAttribute("Algorithm");
            attrCanon.setValue(CANON_ALGORITHM);
            CanonicalizationMethod.setAttributeNode(attrCanon);
            Element SignatureMethod = xdoc.createElement("SignatureMethod");
            signedInfo.appendChild(SignatureMethod);
            Attr attrSigMethod = xdoc.createAttribute("Algorithm");
            if (hashAlgorithm != null && hashAlgorithm.toLowerCase().equals("sha256")){
                attrSigMethod.setValue(SIGNING_ALGORITHM_RSAWithSHA256);
            }
            else {
                attrSigMethod.setValue(SIGNING_ALGORITHM_RSAWithSHA1);
            }
            SignatureMethod.setAttributeNode(attrSigMethod);

            Element Reference = xdoc.createElement("Reference");
            signedInfo.appendChild(Reference);
            Attr attrReferenceURI = xdoc.createAttribute("URI");
            // A null referenceUri gives URI="" (the whole document); otherwise a fragment
            // reference is built, e.g. "data" becomes "#data".
            attrReferenceURI.setValue(referenceUri == null ? "" : "#"+referenceUri);
            Reference.setAttributeNode(attrReferenceURI);
            Element Transforms = xdoc.createElement("Transforms");
            Reference.appendChild(Transforms);
            Element Transform = xdoc.createElement("Transform");
            Transforms.appendChild(Transform);
            Attr attrTransform = xdoc.createAttribute("Algorithm");
            attrTransform.setValue(TRANSFORM_ALGORITHM);
            Transform.setAttributeNode(attrTransform);
            Element DigestMethod = xdoc.createElement("DigestMethod");
            Reference.appendChild(DigestMethod);
            Attr attrDigestMethod = xdoc.createAttribute("Algorithm");
            if (hashAlgorithm != null && hashAlgorithm.toLowerCase().equals("sha256")){
                attrDigestMethod.setValue(DIGEST_ALGORITHM_SHA256);
            }
            else {
                attrDigestMethod.setValue(DIGEST_ALGORITHM_SHA1);
            }

            DigestMethod.setAttributeNode(attrDigestMethod);
            Element DigestValue = xdoc.createElement("DigestValue");
            Reference.appendChild(DigestValue);
            DigestValue.appendChild(xdoc.createTextNode(base64Digest));

            Element SignatureValue = xdoc.createElement("SignatureValue");
            signature.appendChild(SignatureValue);
            // HashFile passes "", so the element exists with empty text; AddSignatureValue later
            // appends the real value as a text node.
            SignatureValue.appendChild(xdoc.createTextNode(base64SignatureValue == null ? "" : base64SignatureValue));

            Element KeyInfo = xdoc.createElement("KeyInfo");
            signature.appendChild(KeyInfo);
            // KeyValue is written only when rsaKeyValue is given, and its text is inserted as
            // given; HashFile always passes null, so it is omitted there.
            if (rsaKeyValue != null) {
                Element KeyValue = xdoc.createElement("KeyValue");
                KeyInfo.appendChild(KeyValue);
                KeyValue.appendChild(xdoc.createTextNode(rsaKeyValue));
            }
            Element X509Data = xdoc.createElement("X509Data");
            KeyInfo.appendChild(X509Data);
            Element X509Certificate = xdoc.createElement("X509Certificate");
            X509Data.appendChild(X509Certificate);
            X509Certificate.appendChild(xdoc.createTextNode(base64Cert));

            Element X509SubjectName = xdoc.createElement("X509SubjectName");
            X509Data.appendChild(X509SubjectName);
            // The certificate is decoded from the same Base64 text placed in X509Certificate, so
            // base64Cert must be a valid DER or PEM certificate or this step fails and the method
            // returns null.
            CertificateFactory fac = CertificateFactory.getInstance("x509");
            Certificate cert = fac.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64Cert)));
            X509Certificate x509cert = (X509Certificate)cert;
            String dn = x509cert.getSubjectDN().getName();
            // Removes the space after each RDN separator, e.g. "CN=A, O=B" becomes "CN=A,O=B".
            String dnReplace = dn.replace(", ", ",");
            X509SubjectName.appendChild(xdoc.createTextNode(dnReplace));

            // The Object block is added only when a signing time is given; it sits outside
            // SignedInfo, so its contents are not covered by the signed digest.
            if (signingTime != null) {
                Element Object = xdoc.createElement("Object");
                signature.appendChild(Object);
                Element SignatureProperties = xdoc.createElement("SignatureProperties");
                Object.appendChild(SignatureProperties);
                Attr attrSignaturePropertiesID = xdoc.createAttribute("Id");
                attrSignaturePropertiesID.setValue("proid");
                SignatureProperties.setAttributeNode(attrSignaturePropertiesID);
                Element SignatureProperty = xdoc.createElement("SignatureProperty");
                SignatureProperties.appendChild(SignatureProperty);
                if (signatureId != null){
                    Attr attrSignaturePropertyTarget = xdoc.createAttribute("Target");
                    attrSignaturePropertyTarget.setValue("#" + signatureId);
                    SignatureProperty.setAttributeNode(attrSignaturePropertyTarget);
                }
                Element SigningTime = xdoc.createElement("SigningTime");
                SignatureProperty.appendChild(SigningTime);
                Attr attrSigningTime = xdoc.createAttribute("xmlns");
                attrSigningTime.setValue("http://example.org/#signatureProperties");
                SigningTime.setAttributeNode(attrSigningTime);
                SigningTime.appendChild(xdoc.createTextNode(signingTime));
            }

            return xdoc;
        } catch (ParserConfigurationException ex) {
            System.out.println("org.signserver.module.xmlsigner.DsigSignature.CreateSignature()" +ex);
        } catch (DOMException | CertificateException ex) {
            System.out.println("org.signserver.module.xmlsigner.DsigSignature.CreateSignature()" +ex);
        }
        return null;
    }

    /**
     * Canonicalizes the whole document and hashes the bytes with SHA-256 or SHA-1, chosen by
     * hashAlgorithm. It returns null if the canonicalizer cannot be created or fails, or if the
     * hash algorithm is unavailable.
     */
    public static byte[] GetC14NDigest(Document doc, String hashAlgorithm) {
        byte[] result = null;
        try {
            // The Apache XML Security library must be initialized before a Canonicalizer is
            // requested; this runs on every call.
            org.apache.xml.security.Init.init();
            org.apache.xml.security.c14n.Canonicalizer c14n = org.apache.xml.security.c14n.Canonicalizer.getInstance(CANON_ALGORITHM);

            if (hashAlgorithm != null && hashAlgorithm.toLowerCase().equals("sha256")){
                result = SHA256Hash(c14n.canonicalizeSubtree(doc));
            }
            else {
                result = SHA1Hash(c14n.canonicalizeSubtree(doc));
            }
        } catch (org.apache.xml.security.c14n.InvalidCanonicalizerException e) {
            System.out.println("org.signserver.module.xmlsigner.DsigSignature.canonicalize()" + e.getMessage());
        } catch (org.apache.xml.security.c14n.CanonicalizationException e) {
            System.out.println("org.signserver.module.xmlsigner.DsigSignature.canonicalize()" + e.getMessage());
        }
        return result;
    }

    /**
     * Node: Element
     * @param node
     * @param hashAlgorithm
     * @return
     */
    public static byte[] GetC14NDigest(Node node, String hashAlgorithm) {
        // Same as the Document overload, but only the given node's subtree is canonicalized.
        // HashFile uses it for the referenced element, and GetHash uses it for SignedInfo.
        byte[] result = null;
        try {
            org.apache.xml.security.Init.init();
            org.apache.xml.security.c14n.Canonicalizer c14n = org.apache.xml.security.c14n.Canonicalizer.getInstance(CANON_ALGORITHM);

            if (hashAlgorithm != null && hashAlgorithm.toLowerCase().equals("sha256")){
                result = SHA256Hash(c14n.canonicalizeSubtree(node));
            }
            else {
                result = SHA1Hash(c14n.canonicalizeSubtree(node));
            }
        } catch (org.apache.xml.security.c14n.InvalidCanonicalizerException e) {
            System.out.println("org.signserver.module.xmlsigner.DsigSignature.canonicalize()" + e.getMessage());
        } catch (org.apache.xml.security.c14n.CanonicalizationException e) {
            System.out.println("org.signserver.module.xmlsigner.DsigSignature.canonicalize()" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the 20-byte SHA-1 digest of input, or null if the provider lacks SHA-1; the reset is
     * a no-op on a fresh instance.
     */
    private static byte[] SHA1Hash(byte[] input){
        java.security.MessageDigest crypt;
        try {
            crypt = java.security.MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(input);

            return crypt.digest();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }


        return null;
    }

    /**
     * Returns the 32-byte SHA-256 digest of input, or null if the provider lacks SHA-256.
     */
    private static byte[] SHA256Hash(byte[] input){
        java.security.MessageDigest crypt;
        try {
            crypt = java.security.MessageDigest.getInstance("SHA-256");
            crypt.reset();
            crypt.update(input);

            return crypt.digest();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Takes the Document built by CreateSignature, imports its Signature element into doc and
     * appends it in the first element named signNodeName. If doc has no such element, one is
     * created under the root. With no name, the Signature goes directly under the root.
     */
    public static void AddSignatureNode(Document doc, Node signature, String signNodeName) {
        Node signatureElement = signature.getFirstChild();
        // importNode is needed because the Signature belongs to a different Document; appending it
        // without importing would throw a WRONG_DOCUMENT_ERR DOMException.
        Node signatureImportedNode = doc.importNode(signatureElement, true);
         if (!(signNodeName == null || signNodeName.isEmpty())) {
            NodeList nList = doc.getElementsByTagName(signNodeName);
            if (nList.getLength() > 0) {
                nList.item(0).appendChild(signatureImportedNode);
            } else {
                Element sigNode = doc.createElement(signNodeName);
                doc.getDocumentElement().appendChild(sigNode);
                sigNode.appendChild(signatureImportedNode);
            }
        } else {
            doc.getDocumentElement().appendChild(signatureImportedNode);
        }
    }

    /**
     * Add signature to xml document
     * @param document
     * @param base64Signed
     * @param hashBase64 Base64-encoded of file's hash
     * @return true if write success, false otherwise
     */
    public static boolean AddSignatureValue(Document document, String base64Signed, String hashBase64) {
        // The reference digest saved by HashFile picks the right Signature; a missing or
        // unreadable digest file makes ReadTxtFile return null and this method return false.
        try {
            String digestFile = getDigestTmpFile(hashBase64);
            // Matches by tag name as parsed; PackageFile parses without namespace awareness, so
            // this finds unprefixed Signature elements anywhere in the document.
            NodeList lstNodeSignature = document.getElementsByTagName("Signature");
            String digestValue = ReadTxtFile(digestFile);
            if (digestValue == null) {
                return false;
            }
            for(int i=0; i< lstNodeSignature.getLength(); i++)
            {
                Node sig = lstNodeSignature.item(i);
                if(sig instanceof Element)
                {
                    Element signatureElement = (Element)sig;
                    NodeList lstDigestValue = signatureElement.getElementsByTagName("DigestValue");
                    // A Signature qualifies only if it has exactly one DigestValue descendant
                    // whose text equals the saved digest, so other signatures already in the
                    // document are left untouched.
                    if (lstDigestValue.getLength() == 1 && digestValue.equals(lstDigestValue.item(0).getTextContent())) //if digest value is equal
                    {
                        NodeList lstSignatureValue = signatureElement.getElementsByTagName("SignatureValue");
                        if (lstSignatureValue.getLength() == 1) {
                            lstSignatureValue.item(0).appendChild(document.createTextNode(base64Signed));
                            try {
                                // The digest file is deleted once the value is placed; a failed
                                // delete is only logged and the method still returns true.
                                Files.delete(Paths.get(digestFile));
                            } catch (Exception e) {
                                Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, e);
                            }
                            return true;
                        }
                    }
                }
            }
            // Reached when no Signature matched; the digest file is still removed, and the method
            // returns false. If that delete fails, the IOException is logged and false is returned
            // as well.
            Files.delete(Paths.get(digestFile));
        } catch (DOMException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Digest of the SignedInfo element, with the namespaces propagated from the document element
     * @param xdoc
     * @param signature
     * @param hashAlgorithm
     * @return
     */
    public static byte[] GetHash(Document xdoc, Node signature, String hashAlgorithm) {
        // Works on a copy of the signature so the DOM inserted into xdoc is not changed.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document sigDocument = builder.newDocument();
            Node importedNode = sigDocument.importNode(signature.getFirstChild(), true);
            sigDocument.appendChild(importedNode);
            NodeList nodeList = sigDocument.getElementsByTagName("SignedInfo");

            StreamResult xmlOutput = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Serializing and reparsing SignedInfo with a namespace-aware parser turns the plain
            // xmlns attributes into real namespace declarations, which the canonicalizer then
            // treats as namespaces.
            transformer.transform(new DOMSource(nodeList.item(0)), xmlOutput);
            String nodeAsAString = xmlOutput.getWriter().toString();
            DocumentBuilderFactory signedInfoFactory = DocumentBuilderFactory.newInstance();
            signedInfoFactory.setNamespaceAware(true);
            signedInfoFactory.setIgnoringElementContentWhitespace(true);
            Document signedInfoDocument = signedInfoFactory.newDocumentBuilder().parse(new ByteArrayInputStream(nodeAsAString.getBytes("UTF-8")));
            // Inclusive canonicalization writes in-scope namespace declarations of ancestors;
            // because SignedInfo is hashed detached, the attributes taken from xdoc's document
            // element are added to it to stand in for the context it will have inside the
            // document.
            List<Attr> canonicalNodeList = XmlUtils.GetPropagatedAttributes(xdoc.getDocumentElement());
            XmlUtils.AddNamespaces(signedInfoDocument.getDocumentElement(), canonicalNodeList);
            NodeList signedInfoList = signedInfoDocument.getElementsByTagName("SignedInfo");
            // The returned digest covers the canonical SignedInfo only; it is the value the
            // outside signer signs, and it is null if canonicalization or hashing fails.
            return GetC14NDigest(signedInfoList.item(0), hashAlgorithm);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerConfigurationException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /*
    * Save xml file to a temporary file in the temp folder
    */
    public static void SaveTmpFile(Document doc, String hash) {
        // Writes doc to a new file in the temp subfolder, whose name starts with hash and gets a
        // random part from createTempFile. A hash shorter than three characters makes
        // createTempFile throw IllegalArgumentException, which is not caught here.
        try {
            String tmpFolder = System.getProperty("java.io.tmpdir");
            File dirTmp = new File(tmpFolder, SIGNSERVER_HASH);
            if (!dirTmp.exists()) {
                dirTmp.mkdir();
            }
            File temp = File.createTempFile(hash, ".xml", dirTmp);

            SaveXmlFile(doc, temp.toString());
        } catch (IOException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes doc unchanged with a default identity Transformer, overwriting any file at path. It
     * returns true on success and false after logging any transformer error.
     */
    public static boolean SaveXmlFile(Document doc, String path) {

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer;
            transformer = transformerFactory.newTransformer();

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(path));

            transformer.transform(source, result);

            return true;
        } catch (TransformerConfigurationException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Returns the temp subfolder path, creating the subfolder if absent. mkdir creates only the
     * last level, so java.io.tmpdir must exist; a failed mkdir is not reported here.
     */
    public static String getTmpFolder() {
        try {
            String tmpFolder = System.getProperty("java.io.tmpdir");
            File dirTmp = new File(tmpFolder, SIGNSERVER_HASH);
            if (!dirTmp.exists()) {
                dirTmp.mkdir();
            }
            return dirTmp.toString();
        } catch (Exception ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static String getXmlTmpFile(String base64Hash) {
        String tmpFile = getTmpFolder();
        // Base64 text can contain "/", which is a path separator, so it is replaced to keep a
        // single file name, e.g. "ab/c+==" becomes "ab_c+==.xml"; HashFile and PackageFile build
        // the same name from the same hash.
        Path path = Paths.get(tmpFile, base64Hash.replace("/", "_") +".xml");
        return path.toString();
    }

    public static String getDigestTmpFile(String base64Hash) {
        String tmpFile = getTmpFolder();
        // Same naming as the XML file with a "_digest.txt" suffix, e.g. "ab/c" becomes
        // "ab_c_digest.txt".
        Path path = Paths.get(tmpFile, base64Hash.replace("/", "_") +"_digest" +".txt");
        return path.toString();
    }

    /**
     * Writes text with the platform default charset, replacing any existing file, and returns
     * false on an IOException.
     */
    public static boolean SaveTxtFile(String text, String path) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(path));
            bw.write(text);
            bw.close();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Joins all lines with their line breaks removed, so a one-line Base64 digest reads back
     * exactly as SaveTxtFile wrote it; it returns null if the file is missing or unreadable.
     */
    public static String ReadTxtFile(String path) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            String everything = sb.toString();
            br.close();
            return everything;

        } catch (FileNotFoundException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Parses data, passes it through the identity stylesheet to drop whitespace-only text between
     * elements and the declaration, then parses the result again. The digest and the saved file
     * therefore come from the same whitespace-free tree.
     */
    private static Document DocumentProcess(byte[] data) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // setIgnoringElementContentWhitespace only acts where a DTD declares element content, so
        // the stylesheet pass below is what removes the whitespace in general.
        dbf.setIgnoringElementContentWhitespace(true);
        // do not resolve external entities or DTDs of the input document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        TransformerFactory factory = TransformerFactory.newInstance();
        InputStream xslFormat = new ByteArrayInputStream(XSL_TRANSFORMATION.getBytes("UTF8"));
        Transformer transformer = factory.newTransformer(new StreamSource(xslFormat));
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(outputStream);
        transformer.transform(source, result);

        // The second parse reuses the same factory settings, namespace awareness included.
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(outputStream.toByteArray()));
    }
    
    /**
     * First phase: returns the SignedInfo digest to be signed, or null if the reference digest or
     * the signature template cannot be built. It throws HashSignerException on a parse failure, a
     * missing signing tag, or failed temp writes. The returned hash, Base64-encoded, is the key
     * PackageFile needs later.
     */
    public static byte[] HashFile(byte[] data, String base64Cert, String tagSigning, String referenceId, String signatureId, String tagSaveSignature, String signingTime, String hashAlgorithm) throws HashSignerException {

        Document doc = null;
        try {
            doc = DocumentProcess(data);
        } catch (Exception ex) {
            throw new HashSignerException("Parse document failed");
        }
        // a save tag that the document lacks is made before the digest, so that a whole-document digest covers it
        if (!(tagSaveSignature == null || tagSaveSignature.isEmpty()) && doc.getElementsByTagName(tagSaveSignature).getLength() == 0) {
            doc.getDocumentElement().appendChild(doc.createElement(tagSaveSignature));
        }
        String nodeId = null;
        byte[] digest;
        // Whole-document mode is used when either referenceId or tagSigning is null or empty;
        // nodeId then stays null, so the Reference URI becomes "".
        if (referenceId == null || referenceId.isEmpty() || tagSigning == null || tagSigning.isEmpty()) {
            digest = GetC14NDigest(doc, hashAlgorithm);
        } else {
            NodeList listByTagName = doc.getElementsByTagName(tagSigning);
            if (listByTagName.getLength() == 0) {
                throw new HashSignerException("Not found tag signing by name: " + tagSigning);
            }
            // Only the first element with this tag name is signed, even if several exist.
            Node nodeSign = listByTagName.item(0);

            //check id xml
            Element e = (Element) nodeSign;
            // Looks for an existing id attribute in the order id, iD, Id, ID; the first found is
            // marked as the element's ID and its value is used, so referenceId is ignored in that
            // case.
            if (e.hasAttribute("id")) {
                e.setIdAttribute("id", true);
                nodeId = e.getAttribute("id");
            } else if (e.hasAttribute("iD")) {
                e.setIdAttribute("iD", true);
                nodeId = e.getAttribute("iD");
            } else if (e.hasAttribute("Id")) {
                e.setIdAttribute("Id", true);
                nodeId = e.getAttribute("Id");
            } else if (e.hasAttribute("ID")) {
                e.setIdAttribute("ID", true);
                nodeId = e.getAttribute("ID");
            } else {
                e.setAttribute("id", referenceId);
                e.setIdAttribute("id", true);
                nodeId = referenceId;
            }

            digest = GetC14NDigest(nodeSign, hashAlgorithm);
        }
        if (digest == null) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, "Can not get digest's file");
            return null;
        }
        String base64Digest = Base64.getEncoder().encodeToString(digest);

        // The template gets an empty signature value and no KeyValue; the actual signature is
        // added in PackageFile.
        Node signature = CreateSignature(base64Digest, "", base64Cert, null, signatureId, nodeId, signingTime, hashAlgorithm);

        if (signature == null) {
            return null;
        }
        // Inserting the Signature after the reference digest matches the enveloped transform,
        // which excludes the Signature when a verifier recomputes that digest.
        AddSignatureNode(doc, signature.cloneNode(true), tagSaveSignature);
        byte[] hash = GetHash(doc, signature, hashAlgorithm);
        String base64Hash = Base64.getEncoder().encodeToString(hash);
        Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, "HASH FILE: " + base64Hash);
        // Both files are keyed by the Base64 hash; getXmlTmpFile and getDigestTmpFile map it to
        // matching names in the same folder.
        boolean iSaveXmlTmp = SaveXmlFile(doc, getXmlTmpFile(base64Hash));
        boolean iSaveDigestTmp = SaveTxtFile(base64Digest, getDigestTmpFile(base64Hash));
        // The hash is returned only if both files were written; otherwise PackageFile could not
        // finish, so an exception reports the digest path.
        if (iSaveXmlTmp && iSaveDigestTmp) {
            return hash;
        } else {
            throw new HashSignerException("Can not write tmp file. tmp: " + getDigestTmpFile(base64Hash));
        }

    }

    /**
     * Put the signature value into the temporarily saved xml file and return the signed file
     *
     * @param hashBase64     Base64-encoded of file's hash
     * @param hashSignedBase64 Base64-encoded signature value
     * @return Byte-array of file with signature 
     */
    public static byte[] PackageFile(String hashBase64, String hashSignedBase64) {
        // Second phase: returns the signed document bytes, or null if no prepared file exists for
        // hashBase64, no Signature matches its saved digest, or an I/O or parse error occurs.
        try {
            File dirTmp = new File(getTmpFolder());
            // Builds the same name as getXmlTmpFile, so hashBase64 must be exactly the Base64
            // string of the hash HashFile returned.
            Path path = Paths.get(dirTmp.toString(), hashBase64.replace("/", "_") +".xml");
            byte[] result = null;
            if (Files.exists(path)) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(new File(path.toString()));

                // On success the signed document is written to a further temp file and read back
                // as bytes, and that file is then deleted.
                if (AddSignatureValue(doc, hashSignedBase64, hashBase64)) {
                    File tempSigned = File.createTempFile(hashBase64.replace("/", "_")+"signed", ".xml", dirTmp);
                    SaveXmlFile(doc, tempSigned.toString());
                    result = FileUtil.readBytesFromFile(tempSigned.toString());
                    Files.delete(tempSigned.toPath());
                }
                // The prepared XML is deleted whether or not the value was placed, so a second
                // call with the same hash returns null.
                Files.delete(path);
                return result;
            }
        } catch (IOException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(DsigSignature.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

}
