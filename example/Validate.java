import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import valrito.api.MoaException;
import valrito.util.MoaXMLUtils;

/**
 * Validates an XML file against the MZS or ZUSE schema set and writes it back out.
 * Usage: java -cp "target/classes:target/dependency/*" example/Validate.java mzs|zuse FILE
 */
public class Validate {

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element root = factory.newDocumentBuilder().parse(new File(args[1])).getDocumentElement();
    try {
      if ("zuse".equals(args[0])) {
        MoaXMLUtils.validateZUSE(root);
      } else {
        MoaXMLUtils.validateMZS(root);
      }
    } catch (MoaException e) {
      System.err.println(e);
      System.exit(1);
    }
    Document doc = MoaXMLUtils.createNewDocument();
    doc.appendChild(doc.importNode(root, true));
    MoaXMLUtils.serialize(doc, System.out, true, false);
    System.out.println();
  }
}
