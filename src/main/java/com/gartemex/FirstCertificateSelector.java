/*
 * Picks the signing certificate by taking the first available one; with an empty list, get throws
 * IndexOutOfBoundsException.
 */
package com.gartemex;

import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

public class FirstCertificateSelector implements KeyStoreKeyingDataProvider.SigningCertSelector
{

	@Override
	public X509Certificate selectCertificate(
			List<X509Certificate> availableCertificates)
	{
		return availableCertificates.get(0);
	}

}
