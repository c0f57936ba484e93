/*
 * Signs an XML file with an enveloped XAdES-EPES signature from the command line. main parses four
 * required options and passes them to the constructor, which does all the work. The constructor
 * builds a policy provider and a PKCS#12 key provider, then creates a signer. It signs the parsed
 * document's root element in place and writes the whole document to the output file.
 */
package com.gartemex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;
import xades4j.production.Enveloped;
import xades4j.production.XadesEpesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.production.XadesSigningProfile;
import xades4j.properties.IdentifierType;
import xades4j.properties.ObjectIdentifier;
import xades4j.properties.SignaturePolicyBase;
import xades4j.properties.SignaturePolicyIdentifierProperty;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SignaturePolicyInfoProvider;
import xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;

public class Main
{
	public static void main(String[] args)
	{
		// The anonymous subclass's initializer block registers the options; each takes one
		// argument and is required, so parse fails if any is absent.
		OptionParser parser = new OptionParser()
		{
			{
				accepts("certificate").withRequiredArg().required()
						.ofType(File.class).describedAs("certificate file");
				accepts("password").withRequiredArg().required()
						.ofType(String.class).describedAs("certificate password");
				accepts("input").withRequiredArg().required()
						.ofType(File.class).describedAs("input xml file");
				accepts("output").withRequiredArg().required()
						.ofType(File.class).describedAs("output xml file");
			}
		};

		try
		{
			OptionSet options = parser.parse(args);

			new Main(options);
		}
		catch (OptionException e)
		{
			try
			{
				// A missing, unknown or argument-less option lands here; the help listing goes to
				// standard output and main returns without signing.
				parser.printHelpOn(System.out);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	public Main(OptionSet options)
	{
		try
		{
			SignaturePolicyInfoProvider policyInfoProvider =
					new SignaturePolicyInfoProvider()
					{

						@Override
						public SignaturePolicyBase getSignaturePolicy()
						{
							// The policy is named by an OID in URI form, and the stream passed
							// with it supplies the policy document bytes.
							return new SignaturePolicyIdentifierProperty(
									new ObjectIdentifier("oid:/1.2.4.0.9.4.5", IdentifierType.OIDAsURI, "Policy description"),
									new ByteArrayInputStream("Test policy input stream".getBytes())).
									withLocationUrl("http://www.example.com/policy");
						}
					};

			// Opens the certificate file as a PKCS#12 key store. The same password unlocks the
			// store and the key entry, and the first certificate found is used.
			KeyingDataProvider kp = new FileSystemKeyStoreKeyingDataProvider(
					"pkcs12",
					options.valueOf("certificate").toString(),
					new FirstCertificateSelector(),
					new DirectPasswordProvider(options.valueOf("password").toString()),
					new DirectPasswordProvider(options.valueOf("password").toString()),
					false);

			// Prepare the signing profile (B standard, with EPES properties).
			XadesSigningProfile p = new XadesEpesSigningProfile(kp, policyInfoProvider);
			// Replaces the default basic options with SignatureOptionsProvider, which puts the
			// signing certificate and public key in KeyInfo.
			p.withBasicSignatureOptionsProvider(new SignatureOptionsProvider());
			// Create the signer for a new signature based on the defined profile.
			XadesSigner signer = p.newSigner();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Signing needs a namespace-aware DOM; without it element namespaces are not kept.
			factory.setNamespaceAware(true);
			// Do not resolve external entities from the input document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(options.valueOf("input").toString()));
			// Signing the root element makes the signature cover the whole document and places it
			// inside that element.
			Element elemToSign = doc.getDocumentElement();

			// Create the signature.
			new Enveloped(signer).sign(elemToSign);

			// Write the enveloped signature.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// No output properties are set on the transformer, so its default encoding and
			// formatting apply.
			Result output = new StreamResult(new File(options.valueOf("output").toString()));
			Source input = new DOMSource(doc);
			transformer.transform(input, output);
		}
		catch (KeyStoreException | ParserConfigurationException | SAXException | IOException | XAdES4jException | TransformerException e)
		{
			// Failures are only printed, so main still returns normally.
			e.printStackTrace();
		}
	}

}
