package valrito.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import valrito.api.MoaException;

import org.apache.log4j.Logger;
import org.apache.xerces.impl.Constants;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.IntegratedParserConfiguration;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.DefaultErrorHandler;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MoaXMLUtils {

  private static XMLGrammarPool mzsGrammarPool = new XMLGrammarPoolImpl();
  private static XMLGrammarPool zuseGrammarPool = new XMLGrammarPoolImpl();
  protected static final String SAXFEATURE_VALIDATION_ = "http://xml.org/sax/features/validation";
  protected static final String SAXFEATURE_NAMESPACE_PROCESSING_ = "http://xml.org/sax/features/namespaces";
  protected static final String FEATURE_SCHEMA_VALIDATION_ = "http://apache.org/xml/features/validation/schema";
  protected static final String FEATURE_DYNAMIC_VALIDATION_ = "http://apache.org/xml/features/validation/dynamic";
  protected static final String FEATURE_SCHEMA_NORMALIZED_VALUES_ = "http://apache.org/xml/features/validation/schema/normalized-value";
  protected static final String FEATURE_CONTINUE_AFTER_FATALERROR_ = "http://apache.org/xml/features/continue-after-fatal-error";
  protected static final String FEATURE_INCLUDE_IGNORABLE_WHITESPACE_ = "http://apache.org/xml/features/dom/include-ignorable-whitespace";
  protected static final String FEATURE_CREATE_ENTITY_REF_NODES_ = "http://apache.org/xml/features/dom/create-entity-ref-nodes";
  protected static final String FEATURE_DEFER_NODE_EXPANSION_ = "http://apache.org/xml/features/dom/defer-node-expansion";
  protected static final String FEATURE_INCLUDE_PSVI_NODES_ = "http://apache.org/xml/features/validation/schema/augment-psvi";
  protected static final String PROPERTY_EXTERNAL_SCHEMALOCATION_ = "http://apache.org/xml/properties/schema/external-schemaLocation";
  protected static final String PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_ = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
  /**
   * This line runs before the static block, which logs through logger.
   */
  private static Logger logger = Logger.getLogger(MoaXMLUtils.class);
  /**
   * Prints warnings and fatal errors as Xerces' default handler does, but throws schema errors,
   * which that handler only prints, so that validateMZS and validateZUSE reject invalid content.
   */
  private static XMLErrorHandler schemaErrorHandler = new DefaultErrorHandler() {
    public void error(String domain, String key, XMLParseException ex) {
      throw ex;
    }
  };


  static {
    // All ten schemas share one try. An IOException on any schema skips every schema after it,
    // including the whole ZUSE set, and leaves both pools partly filled. Other exceptions are not
    // caught here and abort class initialization. The absolute resource paths resolve through the
    // class loader of the Xerces Constants class.
    try {
      logger.info("Loading MZS schemas.");
      //W3C-XMLDSig
      addSchemaToPool(mzsGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/W3C-XMLDSig.xsd"));
      //ECDSAKeyValue
      addSchemaToPool(mzsGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/ECDSAKeyValue.xsd"));
      //Assertion
      addSchemaToPool(mzsGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/cs-sstc-schema-assertion-01.xsd"));
      //MZS person data
      addSchemaToPool(mzsGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/mzs_mypersondata_en.xsd"));
      //app2mzs
      addSchemaToPool(mzsGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/app2mzs.xsd"));
      // The shared schemas are preparsed a second time because each pool is filled separately. A
      // pool holds only what was added to it, so ZUSE validation never sees the MZS person data
      // schema, and the reverse.
      logger.info("Loading ZUSE schemas.");
      //W3C-XMLDSig
      addSchemaToPool(zuseGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/W3C-XMLDSig.xsd"));
      //ECDSAKeyValue
      addSchemaToPool(zuseGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/ECDSAKeyValue.xsd"));
      //Assertion
      addSchemaToPool(zuseGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/cs-sstc-schema-assertion-01.xsd"));
      //ZUSE person data
      addSchemaToPool(zuseGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/zuse_mypersondata_en.xsd"));
      //ZUSE
      addSchemaToPool(zuseGrammarPool,Constants.class.getResourceAsStream("/wsdl/schemas/zuse.xsd"));
    } catch (IOException e) {
      logger.warn("Error adding schemas to schema pool.", e);
    }
  }
  
  /**
   * The symbol table and preparser are created again on each call and thrown away afterwards. Only
   * the grammars written into grammarPool outlast the call.
   */
  private static void addSchemaToPool(XMLGrammarPool grammarPool, InputStream schema) throws IOException {
    String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";
    // Creating symbol table.
    SymbolTable sym = new SymbolTable(2039);

    // Create the grammar preparser.
    XMLGrammarPreparser grammarPreparser = new XMLGrammarPreparser(sym);
    grammarPreparser.registerPreparser(
      javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI,
      null);
    // Set validation feature. Specifies to which extent
    // the grammar is checked during parsing
    grammarPreparser.setFeature(
      SAXFEATURE_NAMESPACE_PROCESSING_,
      true);
    grammarPreparser.setFeature(
      SAXFEATURE_VALIDATION_,
      true);
    grammarPreparser.setFeature(
      FEATURE_SCHEMA_VALIDATION_,
      true);
    grammarPreparser.setFeature(
      FEATURE_INCLUDE_PSVI_NODES_,
      false);
    grammarPreparser.setFeature(
      FEATURE_SCHEMA_NORMALIZED_VALUES_,
      false);
    // Set the grammar pool property on the preparser which we use as a grammarpool.
    grammarPreparser.setProperty(GRAMMAR_POOL, grammarPool);

    // Specify the input source for the schema we want to parse.
    XMLInputSource xmldsigSchemaXIS =
      new XMLInputSource(null, null, null, schema, "UTF-8");
    // Parse the schema. As a result it will be
    // added to the grammar pool.
    grammarPreparser.preparseGrammar(
      javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI,
      xmldsigSchemaXIS);
  }
  
  /**
   * Validates against the preparsed MZS grammars only, by serializing the element without an XML
   * declaration and parsing the bytes again. The parsed document is discarded. The method never
   * returns false: any SAXException or IOException raised during serializing or parsing is
   * rethrown as MoaException.
   */
  public static boolean validateMZS(Element element) throws MoaException {
    try {
      // Create a validating parser configuration and use it to build a
      // DomParser. We must set the parser features and provide the grammar pool
      // when we create the parser configuration.
      IntegratedParserConfiguration signatureParserConfig =
        new IntegratedParserConfiguration(new SymbolTable(2039), mzsGrammarPool);
      signatureParserConfig.setFeature(
        SAXFEATURE_NAMESPACE_PROCESSING_,
        true);
      signatureParserConfig.setFeature(SAXFEATURE_VALIDATION_, true);
      signatureParserConfig.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
      signatureParserConfig.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);
      // Use the values provided in the XML instance document, not the default values.
      signatureParserConfig.setFeature(
        FEATURE_SCHEMA_NORMALIZED_VALUES_,
        false);
      DOMParser domParser = new DOMParser(signatureParserConfig);
      // Nodes are expanded only when they are accessed
      domParser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, true);
      domParser.setProperty(
        Constants.XERCES_PROPERTY_PREFIX + Constants.ERROR_HANDLER_PROPERTY,
        schemaErrorHandler);
      // Validation happens while parsing, so the live DOM element is not checked directly; only
      // its UTF-8 serialization is.
      domParser.parse(
        new InputSource(
          new ByteArrayInputStream(MoaXMLUtils.serializeToByteArray(element, false))));
      return true;
    } catch (SAXException se) {
      throw new MoaException(se);
    } catch (IOException ie) {
      throw new MoaException(ie);
    }
  }
  
  /**
   * Same steps as validateMZS, but against the ZUSE grammar pool. Keep the feature settings of the
   * two methods in step.
   */
  public static boolean validateZUSE(Element element) throws MoaException {
    try {
      // Create a validating parser configuration and use it to build a
      // DomParser. We must set the parser features and provide the grammar pool
      // when we create the parser configuration.
      IntegratedParserConfiguration signatureParserConfig =
        new IntegratedParserConfiguration(new SymbolTable(2039), zuseGrammarPool);
      signatureParserConfig.setFeature(
        SAXFEATURE_NAMESPACE_PROCESSING_,
        true);
      signatureParserConfig.setFeature(SAXFEATURE_VALIDATION_, true);
      signatureParserConfig.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
      signatureParserConfig.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);
      // Use the values provided in the XML instance document, not the default values.
      signatureParserConfig.setFeature(
        FEATURE_SCHEMA_NORMALIZED_VALUES_,
        false);
      DOMParser domParser = new DOMParser(signatureParserConfig);
      // Nodes are expanded only when they are accessed
      domParser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, true);
      domParser.setProperty(
        Constants.XERCES_PROPERTY_PREFIX + Constants.ERROR_HANDLER_PROPERTY,
        schemaErrorHandler);
      domParser.parse(
        new InputSource(
          new ByteArrayInputStream(MoaXMLUtils.serializeToByteArray(element, false))));
      return true;
    } catch (SAXException se) {
      throw new MoaException(se);
    } catch (IOException ie) {
      throw new MoaException(ie);
    }
  }
  
  /**
   * The XML declaration is written only when addXMLHeader is true. Keep this format identical to
   * the Element overload below so Documents and Elements serialize the same way.
   */
  public static void serialize(
    Document doc,
    OutputStream outputStream,
    boolean addXMLHeader,
    boolean ident)
    throws IOException {
    OutputFormat outFormat = null;
    outFormat = new OutputFormat();
    // This encoding must match the charset used to decode in serializeToString. If the two differ,
    // non-ASCII text is garbled.
    outFormat.setEncoding("UTF-8");
    outFormat.setVersion("1.0");
    outFormat.setIndenting(ident);
    outFormat.setPreserveSpace(true);
    outFormat.setOmitXMLDeclaration(!addXMLHeader);
    XMLSerializer domSerializer = new XMLSerializer(outputStream, outFormat);
    domSerializer.serialize(
      doc);
  }
  
  public static String serializeToString(Element doc, boolean addXMLHeader)
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    serialize(doc, bos, addXMLHeader, false);

    // The bytes were written as UTF-8 by serialize, so they are decoded with the same charset
    // here.
    return bos.toString("UTF-8");
  }
  
  public static byte[] serializeToByteArray(Element doc, boolean addXMLHeader)
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    serialize(doc, bos, addXMLHeader, false);

    return bos.toByteArray();
  }
  
  public static byte[] serializeToByteArray(Document doc, boolean addXMLHeader)
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    serialize(doc, bos, addXMLHeader, false);

    return bos.toByteArray();
  }
  
  /**
   * The Element counterpart of the Document overload, used by validateMZS and validateZUSE through
   * serializeToByteArray with addXMLHeader set to false.
   */
  public static void serialize(
    Element element,
    OutputStream outputStream,
    boolean addXMLHeader,
    boolean ident)
    throws IOException {
    OutputFormat outFormat = null;
    outFormat = new OutputFormat();
    outFormat.setEncoding("UTF-8");
    outFormat.setVersion("1.0");
    outFormat.setIndenting(ident);
    outFormat.setPreserveSpace(true);
    outFormat.setOmitXMLDeclaration(!addXMLHeader);
    XMLSerializer domSerializer = new XMLSerializer(outputStream, outFormat);
    domSerializer.serialize(
      element);
  }
  
  public static Document createNewDocument() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required because the validating parsers run with namespace processing
    // on. A new factory is built on every call.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().newDocument();
  }

}
