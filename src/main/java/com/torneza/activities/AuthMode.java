/*
 * Lists three authentication modes, REGISTER, LOGIN and FORGOTTEN_PASS, with no fields or methods.
 */
package com.torneza.activities;

public enum AuthMode
{
	REGISTER,
	LOGIN,
	FORGOTTEN_PASS	
}
