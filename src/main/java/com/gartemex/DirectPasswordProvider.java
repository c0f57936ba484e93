/*
 * Supplies one fixed password to the xades4j key store provider. It serves as both the store
 * password and the password for any key entry.
 */
package com.gartemex;

import java.security.cert.X509Certificate;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

public class DirectPasswordProvider implements
		KeyStoreKeyingDataProvider.KeyStorePasswordProvider, KeyStoreKeyingDataProvider.KeyEntryPasswordProvider
{
	private String _password;

	public DirectPasswordProvider(String password)
	{
		this._password = password;
	}

	@Override
	public char[] getPassword(String entryAlias, X509Certificate entryCert)
	{
		// Each call returns a new char array, so clearing it leaves the stored string intact.
		return _password.toCharArray();
	}

	@Override
	public char[] getPassword()
	{
		return _password.toCharArray();
	}

}
