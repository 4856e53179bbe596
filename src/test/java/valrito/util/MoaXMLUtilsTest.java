/*
 * Tests MoaXMLUtils: serialization of elements and documents to strings, byte arrays and streams,
 * namespace-aware document creation, and schema validation against the MZS and ZUSE pools. The
 * parse helper builds a namespace-aware DOM from UTF-8 text, and both validation helpers start
 * from it. The report helper redirects System.err around a validation that must succeed, so a test
 * can demand that the parser printed nothing. The rejection helper instead demands a MoaException
 * caused by a SAXParseException and hands back its message for matching.
 */
package valrito.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import valrito.api.MoaException;

public class MoaXMLUtilsTest {

  /**
   * The person fragments declare no pd prefix, so they only parse inside an element that carries
   * this declaration; the replace calls in the rejection tests splice it onto a bare Person.
   */
  private static final String PD = "xmlns:pd=\"urn:valrito:persondata\"";
  private static final String ANNA =
    "<pd:Person><pd:GivenName>Anna</pd:GivenName><pd:FamilyName>Berger</pd:FamilyName></pd:Person>";
  private static final String BEN =
    "<pd:Person><pd:GivenName>Ben</pd:GivenName><pd:FamilyName>Huber</pd:FamilyName>"
      + "<pd:DateOfBirth>1980-02-29</pd:DateOfBirth></pd:Person>";

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(
      new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Runs validateMZS or validateZUSE on the parsed xml and returns what the parser printed
   * to System.err meanwhile.
   */
  private static String report(boolean mzs, String xml) throws Exception {
    Element element = parse(xml).getDocumentElement();
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Autoflush is on so that everything written reaches the buffer before it is read.
    System.setErr(new PrintStream(captured, true, "UTF-8"));
    try {
      assertTrue(mzs ? MoaXMLUtils.validateMZS(element) : MoaXMLUtils.validateZUSE(element));
    } finally {
      // Restoring in finally keeps a failed assertion from leaving System.err redirected for later
      // tests.
      System.setErr(err);
    }
    // An empty string means validation passed without any warning or error text.
    return captured.toString("UTF-8");
  }

  /** Returns the message of the MoaException that validateMZS or validateZUSE throws for xml. */
  private static String rejection(boolean mzs, String xml) throws Exception {
    Element element = parse(xml).getDocumentElement();
    try {
      boolean valid = mzs ? MoaXMLUtils.validateMZS(element) : MoaXMLUtils.validateZUSE(element);
      // fail throws an AssertionError, which the MoaException catch does not intercept, so an
      // accepted document fails the test here.
      fail("schema-invalid content was reported as valid: " + valid);
    } catch (MoaException e) {
      // Requiring a SAXParseException separates a schema or parse violation from a failure of
      // another kind.
      assertTrue(e.getCause() instanceof org.xml.sax.SAXParseException);
      return e.getMessage();
    }
    // Never reached, because fail always throws; the return only satisfies the compiler.
    return null;
  }

  @Test
  public void serializeToStringKeepsNonAsciiTextWithAndWithoutDeclaration() throws Exception {
    Element element = parse("<a>Grüße</a>").getDocumentElement();
    assertEquals("<a>Grüße</a>", MoaXMLUtils.serializeToString(element, false));
    // With the declaration on, a newline separates it from the root element.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>Grüße</a>",
      MoaXMLUtils.serializeToString(element, true));
  }

  @Test
  public void serializeToByteArrayGivesUtf8BytesOfElementAndDocument() throws Exception {
    Document doc = parse("<a b=\"1\">Grüße</a>");
    byte[] expected = "<a b=\"1\">Grüße</a>".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(expected, MoaXMLUtils.serializeToByteArray(doc.getDocumentElement(), false));
    // The Element and Document overloads must give identical bytes, with the non-ASCII letters
    // encoded as multi-byte UTF-8.
    assertArrayEquals(expected, MoaXMLUtils.serializeToByteArray(doc, false));
  }

  @Test
  public void serializeDocumentWritesDeclarationOnlyWhenAsked() throws Exception {
    Document doc = parse("<a/>");
    ByteArrayOutputStream with = new ByteArrayOutputStream();
    ByteArrayOutputStream without = new ByteArrayOutputStream();
    MoaXMLUtils.serialize(doc, with, true, false);
    MoaXMLUtils.serialize(doc, without, false, false);
    assertTrue(with.toString("UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
    assertEquals("<a/>", without.toString("UTF-8"));
  }

  @Test
  public void createNewDocumentIsNamespaceAware() throws Exception {
    Element element = MoaXMLUtils.createNewDocument().createElementNS("urn:x", "p:Name");
    assertEquals("urn:x", element.getNamespaceURI());
    assertEquals("Name", element.getLocalName());
  }

  @Test
  public void unboundPrefixIsSerializedAsIsAndFailsValidation() throws Exception {
    // The element is created with prefix p but with no xmlns:p attribute, so its serialized text
    // has an unbound prefix.
    Element element = MoaXMLUtils.createNewDocument().createElementNS("urn:x", "p:Name");
    assertEquals("<p:Name/>", MoaXMLUtils.serializeToString(element, false));
    try {
      MoaXMLUtils.validateMZS(element);
      fail("an unbound prefix is a fatal parse error");
    } catch (MoaException e) {
      // Only a SAXException is required here, not the narrower SAXParseException that rejection
      // checks.
      assertTrue(e.getCause() instanceof org.xml.sax.SAXException);
    }
  }

  @Test
  public void validateMZSAcceptsApp2mzsRequestAndRejectsZusePerson() throws Exception {
    // A request with two identical persons must pass MZS silently, so repeated Person children are
    // allowed.
    assertEquals("", report(true,
      "<DeliveryRequest xmlns=\"urn:valrito:app2mzs\" " + PD + ">" + ANNA + ANNA + "</DeliveryRequest>"));
    // Schema violation messages from the JDK's Xerces-based validator begin with cvc-, so this
    // confirms the rejection came from the schema rather than from parsing.
    assertTrue(rejection(true, BEN.replace("<pd:Person>", "<pd:Person " + PD + ">")).contains("cvc-"));
  }

  @Test
  public void validateZUSEAcceptsZuseRequestAndRejectsMzsPerson() throws Exception {
    assertEquals("", report(false,
      "<DeliveryRequest xmlns=\"urn:valrito:zuse\" " + PD + ">" + BEN + "</DeliveryRequest>"));
    assertTrue(rejection(false, ANNA.replace("<pd:Person>", "<pd:Person " + PD + ">")).contains("cvc-"));
  }

  @Test
  public void packagedAndWrittenSharedSchemasLoadIntoBothPools() throws Exception {
    String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
      + " MajorVersion=\"1\" MinorVersion=\"0\" AssertionID=\"a1\" Issuer=\"me\""
      + " IssueInstant=\"2026-01-01T00:00:00Z\"><saml:AttributeStatement><saml:Subject>"
      + "<saml:NameIdentifier>x</saml:NameIdentifier></saml:Subject><saml:Attribute"
      + " AttributeName=\"n\" AttributeNamespace=\"ns\"><saml:AttributeValue>v</saml:AttributeValue>"
      + "</saml:Attribute></saml:AttributeStatement></saml:Assertion>";
    String key = "<ECDSAKeyValue xmlns=\"http://www.w3.org/2001/04/xmldsig-more#\"><DomainParameters>"
      + "<NamedCurve URN=\"urn:oid:1.2.840.10045.3.1.7\"/></DomainParameters>"
      + "<PublicKey><X Value=\"12\"/><Y Value=\"34\"/></PublicKey></ECDSAKeyValue>";
    // Each shared document must validate silently under both pools, so both must contain the SAML
    // and signature-extension schemas.
    for (boolean mzs : new boolean[] {true, false}) {
      assertEquals("", report(mzs, assertion));
      assertEquals("", report(mzs, key));
    }
  }
}
