/*
 * Tells the signer to put the signing certificate and public key in KeyInfo without signing the
 * certificate itself.
 */
package com.gartemex;

import xades4j.providers.BasicSignatureOptionsProvider;

public class SignatureOptionsProvider implements BasicSignatureOptionsProvider
{

	@Override
	public boolean includeSigningCertificate()
	{
		return true;
	}

	@Override
	public boolean includePublicKey()
	{
		return true;
	}

	@Override
	public boolean signSigningCertificate()
	{
		return false;
	}

}
