/*
 * Declares Request, which takes a parameters string, an operation code and a flag, plus ten
 * distinct operation codes numbered 1 to 10 for callers to pass as operacion.
 */
package com.galbelor.hiperdino;

public interface InterfazDino {

	public final int Operation_GetComprobarCodigo = 1;
	public final int Operation_PostGuardarToken = 2;
	public final int Operation_CargarCatalogo = 3;
	public final int Operation_DescargarOfertas = 4;
	public final int Operation_DescargarProductosListado = 5;
	public final int Operation_GuardarDatosCache = 6;
	public final int Operation_RecuperarDatosCache = 7;
	public final int Operation_DescargarImprimibles = 8;
	public final int Operation_LeerDatosXml = 9;
	public final int Operation_RecuperarDatosBDD = 10;

	public void Request(String parametros, int operacion, int flag);
	
}
