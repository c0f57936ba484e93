/*
 * Tests a command-line XML signer by calling Main.main directly with file paths. Before each test,
 * a fresh PKCS12 keystore is generated with the JDK keytool, and a small XML order is written to a
 * temporary folder. The success case parses the output and checks that the original content
 * survived. It then inspects the XAdES properties and verifies the enveloped signature against the
 * keystore certificate. The failure cases check that a missing option prints usage and that a bad
 * password leaves no output file.
 */
package com.gartemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainTest
{
	/**
	 * Namespace URIs for XML-DSig and XAdES 1.3.2 elements, used for the namespace-aware lookups
	 * below.
	 */
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File keystore;
	private File input;
	private File output;

	@Before
	public void setUp() throws Exception
	{
		keystore = new File(tmp.getRoot(), "signer.p12");
		// Runs keytool from the running JDK so that the alias "signer" and password "secret" match
		// what the tests pass to Main and later use to load the certificate.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Test Signer",
				"-validity", "365", "-storetype", "pkcs12", "-keystore", keystore.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A nonzero exit means there is no keystore, so setup fails here rather than in a
		// confusing later assertion.
		assertEquals(0, keytool.waitFor());
		input = tmp.newFile("in.xml");
		Files.writeString(input.toPath(), "<order><item>apple</item><qty>3</qty></order>");
		// Only a path: the failure tests assert that this file does not exist, so it must not be
		// created up front.
		output = new File(tmp.getRoot(), "out.xml");
	}

	private void run(String password)
	{
		Main.main(new String[] { "--certificate", keystore.getPath(), "--password", password,
				"--input", input.getPath(), "--output", output.getPath() });
	}

	@Test
	public void signsWithValidEnvelopedEpesSignature() throws Exception
	{
		run("secret");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(output);
		Element root = doc.getDocumentElement();
		assertEquals("apple", root.getElementsByTagName("item").item(0).getTextContent());
		assertEquals("3", root.getElementsByTagName("qty").item(0).getTextContent());
		// Requires the signature to be appended as the root's final child, with no trailing text
		// node after it.
		Element signature = (Element) root.getLastChild();
		assertEquals(DS, signature.getNamespaceURI());
		assertEquals("Signature", signature.getLocalName());
		assertEquals("oid:/1.2.4.0.9.4.5", ((Element) signature.getElementsByTagNameNS(XADES,
				"SignaturePolicyIdentifier").item(0)).getElementsByTagNameNS(XADES, "Identifier")
				.item(0).getTextContent());
		assertEquals(1, signature.getElementsByTagNameNS(XADES, "SigningCertificate").getLength());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			ks.load(in, "secret".toCharArray());
		}
		X509Certificate cert = (X509Certificate) ks.getCertificate("signer");
		DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
		NodeList signedProperties = doc.getElementsByTagNameNS(XADES, "SignedProperties");
		// The parser does not treat Id as an ID attribute, so without this the reference to
		// SignedProperties could not be resolved during validation.
		context.setIdAttributeNS((Element) signedProperties.item(0), null, "Id");
		// Validation checks both the signature value and every reference digest.
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	public void missingOptionPrintsUsageAndSignsNothing() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures stdout so the usage text printed by Main can be inspected; the finally block
		// restores it even if Main throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			Main.main(new String[] { "--certificate", keystore.getPath(),
					"--input", input.getPath(), "--output", output.getPath() });
		}
		finally
		{
			System.setOut(stdout);
		}
		String usage = out.toString();
		for (String option : new String[] { "--certificate", "--password", "--input", "--output" })
		{
			// Each option must appear in the usage text prefixed with "* ", and the full text
			// becomes the failure message.
			assertTrue(usage, usage.contains("* " + option));
		}
		assertFalse(output.exists());
	}

	@Test
	public void wrongPasswordWritesNoOutput()
	{
		// A password that does not open the keystore must leave the output path absent.
		run("wrong");
		assertFalse(output.exists());
	}
}
